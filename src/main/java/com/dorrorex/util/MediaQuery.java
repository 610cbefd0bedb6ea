/*
 * Reads Android's MediaStore for videos, audio and images and also writes rows into it. The query
 * helpers share integer type codes (3 video, 4 audio, 5 image) that pick the content URI,
 * projection, selection and sort order for each query. queryMedia turns rows into
 * TransportFileBean lists; queryImageFolders groups image rows into FileGroup folders and moves
 * camera-like folders to the top. Rows whose file is gone from disk are dropped, cursors are
 * always closed, and exceptions are swallowed, so callers get whatever rows were read before a
 * failure. sortAndGroupByDate builds a flat list of beans with header rows for a date-grouped
 * list.
 */
package com.dorrorex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dorrorex.SwofResources;
import com.dorrorex.model.FileGroup;
import com.dorrorex.model.MediaFileBean;
import com.dorrorex.model.TransportFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressWarnings({"ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources"})
public final class MediaQuery {
    /**
     * 查询媒体文件
     * @param type 3 VIDEO, 4 AUDIO
     */
    public static ArrayList<TransportFileBean> queryMedia(Context context, int type) {
        // Any type other than 3 or 4 builds no bean, so the result stays empty for it.
        ArrayList<TransportFileBean> list = new ArrayList<>();
        Cursor cursor = null;
        Uri uri = null;

        try {
            TransportFileBean bean;
            uri = contentUri(type);
            // The projection order fixes the column indexes read below: 0 is DATA, 1 is SIZE and 2
            // is DURATION, which the lists show beside the size.
            cursor = context.getContentResolver().query(uri, projectionFor(type),
                    selectionFor(type), null, sortOrderFor(type));
            // A null cursor or any exception during reading goes to the catch, so the caller gets
            // the beans gathered so far, possibly none.
            while (cursor.moveToNext()) {
                bean = null;

                switch (type) {
                    case 3:
                        bean = new TransportFileBean();
                        bean.filePath = cursor.getString(0);
                        // Files that the store still indexes but that were deleted from disk are
                        // skipped.
                        if (FileUtils.fileExists(bean.filePath)) {
                            bean.fileName = FileUtils.stripExtension(FileUtils.getFileName(bean.filePath));
                            bean.fileSize = sizeOrFileLength(cursor.getLong(1), bean.filePath);
                            bean.sizeText = FileUtils.formatSize(bean.fileSize);
                            bean.duration = cursor.getLong(2);
                            // The bean's fileType codes differ from the query codes: video rows
                            // get 2 and audio rows get 1.
                            bean.fileType = 2;
                            // Only the video projection includes _ID, and it sits at index 4, so
                            // the column is found by name; audio beans never get a mediaStoreId.
                            bean.mediaStoreId = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        } else {
                            bean = null;
                        }
                        break;
                    case 4:
                        bean = new TransportFileBean();
                        bean.filePath = cursor.getString(0);
                        if (FileUtils.fileExists(bean.filePath)) {
                            bean.fileName = FileUtils.stripExtension(FileUtils.getFileName(bean.filePath));
                            bean.fileSize = sizeOrFileLength(cursor.getLong(1), bean.filePath);
                            bean.sizeText = FileUtils.formatSize(bean.fileSize);
                            bean.duration = cursor.getLong(2);
                            bean.fileType = 1;
                        } else {
                            bean = null;
                        }
                        break;
                }
                if (bean != null) {
                    list.add(bean);
                }
            }
            new StringBuilder().append(uri).append(", count:").append(list.size());
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    public static ArrayList<FileGroup> queryImageFolders(Context context) {
        ArrayList<FileGroup> list = new ArrayList<>();
        Cursor cursor = null;
        Uri uri = null;

        // Folders are keyed by BUCKET_ID and added to the list in the order they are first met;
        // because rows come newest first, the folder holding the newest image comes first until
        // mergeCameraFolders reorders it.
        try {
            uri = contentUri(5);
            Map<Integer, FileGroup> folderMapping = new HashMap<>();
            cursor = context.getContentResolver().query(uri, projectionFor(5),
                    selectionFor(5),
                    null, sortOrderFor(5));
            int count = 0;
            while (cursor.moveToNext()) {
                TransportFileBean bean = new TransportFileBean();
                // Indexes follow projectionFor(5): 0 TITLE, 1 SIZE, 2 DATA, 3 BUCKET_ID, 4
                // BUCKET_DISPLAY_NAME, 5 _ID.
                bean.filePath = cursor.getString(2);
                if (!FileUtils.fileExists(bean.filePath)) {
                    continue;
                }

                bean.id = cursor.getInt(5);
                bean.fileName = FileUtils.stripExtension(cursor.getString(0));
                bean.fileSize = cursor.getInt(1);
                bean.sizeText = FileUtils.formatSize(bean.fileSize);
                bean.fileType = 5;

                int folderId = cursor.getInt(3);
                String folderName = cursor.getString(4);

                FileGroup group = folderMapping.get(folderId);
                if (group == null) {
                    group = new FileGroup();
                    group.fileName = folderName;
                    // filePath is only a separator plus the display name, such as "/Camera", not
                    // the folder's real path.
                    group.filePath = File.separator + group.fileName;
                    folderMapping.put(folderId, group);

                    list.add(group);
                }

                group.files.add(bean);

                // Counts only the images whose file exists, which is the number placed into
                // groups.
                count++;
            }

            // 合并文件并置顶
            mergeCameraFolders(list);

            new StringBuilder().append(uri).append(", count:").append(count);
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }

        return list;
    }

    // Folders named the localized camera label, "DCIM" or "camera" (case-insensitive) are merged
    // into the first one found, which is renamed to the label. For example, [Screenshots, Camera,
    // DCIM] becomes [label with Camera and DCIM files, Screenshots].
    private static void mergeCameraFolders(List<FileGroup> list) {
        String swof = AppContextHolder.context.getResources().getString(SwofResources.StringIds.swof_photo_category_camera);
        FileGroup swofGroup = null;
        List<Integer> removeIndex = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            FileGroup group = list.get(i);
            if (group.fileName.equalsIgnoreCase(swof) || group.fileName.equalsIgnoreCase(Environment.DIRECTORY_DCIM)
                    || group.fileName.equalsIgnoreCase("camera")) {

                if (swofGroup == null) {
                    swofGroup = group;
                    swofGroup.fileName = swof;
                } else {
                    swofGroup.files.addAll(group.files);
                    removeIndex.add(i);
                }
            }
        }

        // 删除相关文件夹
        for (int i = removeIndex.size() - 1; i >= 0; i--) {
            list.remove((int) removeIndex.get(i));
        }

        // 将Swof的置顶
        if (swofGroup != null) {
            // The merged group is removed by identity and reinserted at index 0 so it is listed
            // first.
            list.remove(swofGroup);

            list.add(0, swofGroup);
        }
    }

    // Callers read columns by position, so changing this order means changing their index reads
    // too; unknown types get null.
    private static String[] projectionFor(int type) {
        String[] projection = null;
        switch (type) {
            case 3:
                projection = new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                        MediaStore.Video.Media.DURATION, MediaStore.Video.Media.TITLE, MediaStore.Video.Media._ID};
                break;
            case 4:
                projection = new String[] { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TITLE };
                break;
            case 5:
                projection = new String[] {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media._ID};
                break;
            default:
                break;
        }
        return projection;
    }

    // All three types use the same filter: a positive size, no title containing "/./", log, tmp,
    // temp or cache, and no path with a hidden "/." segment, a log, tmp, temp, ads or cache
    // directory, or a ".tp" ending. Since the matches are substrings, a title such as "Blog trip"
    // is also excluded.
    private static String selectionFor(int type) {
        String selection = null;
        switch (type) {
            case 3:
                selection = "_size > 0 "
                        + " AND title NOT LIKE '%/./%' AND title NOT LIKE '%log%' AND title NOT LIKE '%tmp%' AND title NOT LIKE '%temp%' AND title NOT LIKE '%cache%'"
                        + " AND _data NOT LIKE '%/.%' AND _data NOT LIKE '%/log/%' AND _data NOT LIKE '%/tmp/%' AND _data NOT LIKE '%/temp/%' AND _data NOT LIKE '%/ads/%' AND _data NOT LIKE '%/cache/%'"
                        + " AND _data NOT LIKE '%.tp'"
                ;
                break;
            case 4:
                selection = "_size > 0"
                        + " AND title NOT LIKE '%/./%' AND title NOT LIKE '%log%' AND title NOT LIKE '%tmp%' AND title NOT LIKE '%temp%' AND title NOT LIKE '%cache%'"
                        + " AND _data NOT LIKE '%/.%' AND _data NOT LIKE '%/log/%' AND _data NOT LIKE '%/tmp/%' AND _data NOT LIKE '%/temp/%' AND _data NOT LIKE '%/ads/%' AND _data NOT LIKE '%/cache/%'"
                        + " AND _data NOT LIKE '%.tp'"
                ;
                break;
            case 5:
                selection =  "_size > 0"
                        + " AND title NOT LIKE '%/./%' AND title NOT LIKE '%log%' AND title NOT LIKE '%tmp%' AND title NOT LIKE '%temp%' AND title NOT LIKE '%cache%'"
                        + " AND _data NOT LIKE '%/.%' AND _data NOT LIKE '%/log/%' AND _data NOT LIKE '%/tmp/%' AND _data NOT LIKE '%/temp/%' AND _data NOT LIKE '%/ads/%' AND _data NOT LIKE '%/cache/%'"
                        + " AND _data NOT LIKE '%.tp'"
                ;
                break;
        }
        return selection;
    }

    // Videos and images come newest DATE_TAKEN first; audio has no such column here and sorts by
    // DATE_ADDED.
    private static String sortOrderFor(int type) {
        String sort = null;
        switch (type) {
            case 3:
                sort = MediaStore.Video.Media.DATE_TAKEN + " DESC";
                break;
            case 4:
                sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";
                break;
            case 5:
                sort = MediaStore.Video.Media.DATE_TAKEN + " DESC";
                break;
        }
        return sort;
    }

    // Package-visible because insertIntoMediaStore also needs the table URI; unknown types give
    // null.
    static Uri contentUri(int type) {
        Uri uri = null;
        switch (type) {
            case 3:
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 4:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            case 5:
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                break;
        }
        return uri;
    }

    // A stored size of 0 or less falls back to the file's length on disk; for example, a row with
    // size 0 for a 5000-byte file reports 5000.
    private static long sizeOrFileLength(long size, String filePath) {
        if (size <= 0) {
            size = new File(filePath).length();
        }
        return size;
    }

    private static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignore) {
            }
        }
    }

    // Matching on both the absolute path and the path as given lets a File made from a relative
    // path still match a stored absolute path.
    private static boolean existsInMediaStore(final Context context, final Uri uri, final File file) {
        Cursor cursor = context.getContentResolver().query(uri, null, "_data = ? or _data = ? ", new String[] {
                file.getAbsolutePath(), file.getPath()
        }, null);

        boolean result = cursor != null && cursor.getCount() > 0;

        cursor.close();

        return result;
    }

    /**
     * 将文件插入系统媒体库
     */
    static boolean insertIntoMediaStore(final Context context, final File file) {
        // Returns true only when a new row is inserted. A missing file, a file that is already
        // indexed, a MIME type that is not image, video or audio, or any exception all give false.
        if (file == null || !file.exists()) {
            return false;
        }

        String mimeType = FileUtils.getMimeType(file);
        try {
            if (mimeType.startsWith("image")) {
                if (!existsInMediaStore(context, contentUri(5), file)) {
                    final ContentValues values = new ContentValues(6);
                    values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
                    // The taken time is the moment of insertion, not the capture time, so the file
                    // sorts as newest in the date-ordered queries above.
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
                    values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
                    context.getContentResolver().insert(contentUri(5), values);

                    return true;
                }
            } else if (mimeType.startsWith("video")) {
                if (!existsInMediaStore(context, contentUri(3), file)) {
                    final ContentValues values = new ContentValues(6);
                    values.put(MediaStore.Video.VideoColumns.TITLE, file.getName());
                    values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Video.VideoColumns.MIME_TYPE, mimeType);
                    // Duration is recorded as 0 here; MediaScanTask then runs the system scanner
                    // on the same path.
                    values.put(MediaStore.Video.VideoColumns.DURATION, 0);
                    values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
                    context.getContentResolver().insert(contentUri(3), values);

                    return true;
                }
            } else if (mimeType.startsWith("audio")) {
                if (!existsInMediaStore(context, contentUri(4), file)) {
                    final ContentValues values = new ContentValues(7);
                    values.put(MediaStore.Audio.AudioColumns.TITLE, file.getName());
                    values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, file.getName());
                    values.put(MediaStore.Audio.AudioColumns.DATE_MODIFIED, System.currentTimeMillis());
                    values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.Audio.AudioColumns.DURATION, 0);
                    values.put(MediaStore.Audio.AudioColumns.DATA, file.getAbsolutePath());
                    // IS_MUSIC marks the row as music, so it shows up in music listings of the
                    // audio table.
                    values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
                    context.getContentResolver().insert(contentUri(4), values);

                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    // Returns the DATA path of the first thumbnail row for the given image id, or null when there
    // is none or the query fails.
    public static String thumbnailPathFor(Context context, int id) {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {
                    MediaStore.Images.Thumbnails.DATA
            }, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[] {
                    String.valueOf(id)
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }

        return path;
    }

    // Sorts the caller's list in place by mediaId, descending, then returns a raw list: a bean
    // holding only the total count, then a header before the first item and before each item at
    // least a full day after its predecessor. An empty input gives an empty list.
    public static ArrayList sortAndGroupByDate(List<MediaFileBean> mediaFileBeans) {
        Collections.sort(mediaFileBeans, new Comparator<MediaFileBean>() {
            @Override
            public final int compare(MediaFileBean lhs, MediaFileBean rhs) {
                return rhs.mediaId.compareTo(lhs.mediaId);
            }
        });

        ArrayList grouped = new ArrayList();
        int next = 0;
        while (true) {
            int index = next;
            if (index < mediaFileBeans.size()) {
                MediaFileBean mediaFileBean = mediaFileBeans.get(index);
                if (index == 0) {
                    MediaFileBean countBean = new MediaFileBean();
                    countBean.count = mediaFileBeans.size();
                    grouped.add(countBean);
                    grouped.add(createDateHeader(mediaFileBean));
                    grouped.add(mediaFileBean);
                } else if ((int) ((mediaFileBeans.get(index - 1).mediaId - mediaFileBean.mediaId) / 86400000L) > 0) {
                    grouped.add(createDateHeader(mediaFileBean));
                    grouped.add(mediaFileBean);
                } else {
                    grouped.add(mediaFileBean);
                }
                next = index + 1;
            } else {
                return grouped;
            }
        }
    }

    // fileType 7 marks the bean as a header, and its fileName and thumbnail both copy the item's
    // thumbnail field. id and filePath come from the current time plus a random long, which gives
    // each header a varied value.
    private static Object createDateHeader(MediaFileBean item) {
        MediaFileBean headerBean = new MediaFileBean();
        headerBean.fileType = 7;
        headerBean.fileName = item.thumbnail;
        headerBean.thumbnail = item.thumbnail;
        headerBean.id = (int) (System.currentTimeMillis() + new Random().nextLong());
        headerBean.filePath = String.valueOf(System.currentTimeMillis() + new Random().nextLong());

        return headerBean;
    }
}
