/*
 * Static helpers for a file-sharing feature: extension-based MIME lookup and categorisation, size
 * and duration formatting, opening received files or launching installed apps, deleting files and
 * directory trees, scanning folders into list items, and storing a text payload at the end of an
 * APK's zip comment. A private extension-to-MIME map, filled once by the static initializer, feeds
 * getMimeType and getCategoryType. Through those two methods it also feeds openFile,
 * getApkPackageName, deleteFileAndScan and getCategoryFolderName. Several methods dereference
 * AppContextHolder.context, so it must be non-null before they run. writeZipComment and
 * readZipComment share one layout: the text followed by its two-byte little-endian length as the
 * file's last bytes. Failures are mostly swallowed and reported through return values (null, an
 * empty string, false) or a toast.
 */
package com.dorrorex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrorex.SwofManager;
import com.dorrorex.SwofResources;
import com.dorrorex.model.FileInfoBean;
import com.dorrorex.model.MediaFileBean;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipFile;

public final class FileUtils {
    /**
     * Keys are a dot plus a lowercase extension, the same form getDotExtension produces, so
     * lookups ignore the case of the file name. The static initializer near the end of the class
     * fills it, and within this class it is only read afterwards.
     */
    private static Map<String, String> mimeTypes = new HashMap();

    public static String getMimeType(File file) {
        // The key comes from getDotExtension, so "photo.JPG" looks up ".jpg" and gets
        // "image/jpeg", while "archive" with no dot looks up ".archive" and misses.
        String mimeType = mimeTypes.get(getDotExtension(file.getName()));
        // An unknown extension yields the wildcard type rather than null, so callers such as
        // openFile and deleteFileAndScan can call startsWith on the result without a null check.
        return mimeType == null ? "*/*" : mimeType;
    }

    /**
     * Returns the text after the last dot, lowercased and prefixed with a dot. "Song.MP3" gives
     * ".mp3", and a name without a dot is used whole: "README" gives ".readme". A trailing dot is
     * kept, so "a." gives ".a.". name must not be null.
     */
    private static String getDotExtension(String name) {
        if (name != null && name.length() > 0) {
            // 46 is the character code of '.', so this finds the last dot.
            int dot = name.lastIndexOf(46);
            // A dot at the end fails this test and leaves the name whole. A leading dot passes, so
            // ".nomedia" becomes "nomedia" here and gets its dot back below.
            if (dot >= 0 && dot < name.length() - 1) {
                name = name.substring(dot + 1);
            }
        }
        if (!name.startsWith(".")) {
            name = "." + name;
        }
        return name.toLowerCase();
    }

    /**
     * millis is in milliseconds and hours do not wrap at 24. For example, 3723000 gives
     * "01:02:03". Zero shows a placeholder instead of "00:00:00".
     */
    public static String formatDuration(long millis) {
        if (millis == 0) {
            return "--:--:--";
        }
        // Integer division drops the sub-second part, so any nonzero value under 1000 prints as
        // "00:00:00" rather than the placeholder.
        long seconds = millis / 1000;
        int hours = (int) (seconds / 3600);
        // Minutes come from the seconds left after whole hours, and the seconds field is what
        // remains after both. For example, 7384000 ms is 7384 s, which is 2 h with 184 s left,
        // then 3 min and 4 s, giving "02:03:04".
        int minutes = (int) ((seconds - (hours * 3600)) / 60);
        return CommonUtils.formatString("%02d:%02d:%02d", new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes), Long.valueOf((seconds - (hours * 3600)) - (minutes * 60))});
    }

    /**
     * Joins the number and unit from formatSizeParts with no space, so 500 gives "500B" and 1536
     * gives a rounded 1.5 followed by "KB".
     */
    public static String formatSize(long size) {
        String[] parts = formatSizeParts(size);
        return parts[0] + parts[1];
    }

    public static String formatSizeShort(long size) {
        int unit = 0;
        double value = (double) size;
        // Divides by 1024 until the value is below 1024, counting the steps: 1536 gives 1.5 at
        // unit 1, and 3221225472 gives 3.0 at unit 3. Negative sizes skip the loop and stay at
        // unit 0.
        while (value >= 1024.0d) {
            value /= 1024.0d;
            unit++;
        }
        String[] parts = new String[2];
        // Decimal places grow with the unit: none for K, one for M, two for G. Unit 0 and any unit
        // of 4 or more take the default branch, which prints the unscaled byte count with "B", so
        // 1099511627776 shows as "1099511627776B".
        switch (unit) {
            case 1:
                parts[0] = CommonUtils.formatString("%.0f", new Object[]{Double.valueOf(value)});
                parts[1] = "K";
                break;
            case 2:
                parts[0] = CommonUtils.formatString("%.1f", new Object[]{Double.valueOf(value)});
                parts[1] = "M";
                break;
            case 3:
                parts[0] = CommonUtils.formatString("%.2f", new Object[]{Double.valueOf(value)});
                parts[1] = "G";
                break;
            default:
                parts[0] = String.valueOf(size);
                parts[1] = "B";
                break;
        }
        return parts[0] + parts[1];
    }

    /**
     * Same scaling as formatSizeShort, but the number and the two-letter unit are returned
     * separately so a caller can style them apart. formatSize simply concatenates them.
     */
    public static String[] formatSizeParts(long size) {
        int unit = 0;
        double value = (double) size;
        while (value >= 1024.0d) {
            value /= 1024.0d;
            unit++;
        }
        String[] parts = new String[2];
        switch (unit) {
            // Placing default first changes nothing. It still catches unit 0 and units of 4 and
            // above, giving the raw byte count in bytes.
            default:
                parts[0] = String.valueOf(size);
                parts[1] = "B";
                break;
            case 1:
                parts[0] = CommonUtils.formatString("%.0f", new Object[]{Double.valueOf(value)});
                parts[1] = "KB";
                break;
            case 2:
                parts[0] = CommonUtils.formatString("%.1f", new Object[]{Double.valueOf(value)});
                parts[1] = "MB";
                break;
            case 3:
                parts[0] = CommonUtils.formatString("%.2f", new Object[]{Double.valueOf(value)});
                parts[1] = "GB";
                break;
        }
        return parts;
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Splits on the platform separator. A path ending in a separator gives an empty name, and
        // a path with no separator is returned whole.
        int lastIndex = path.lastIndexOf(File.separatorChar);
        return lastIndex >= 0 ? path.substring(lastIndex + 1) : path;
    }

    /**
     * Returns at once and does the work on a worker thread from ThreadUtils, so the caller cannot
     * learn whether deletion succeeded. A blank or null path does nothing, and every exception
     * inside the task is swallowed.
     */
    public static void deleteFileAndScan(final String path) {
        if (!StringUtils.isBlank(path)) {
            ThreadUtils.runOnWorkThread(new Runnable() {
                public final void run() {
                    try {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                        // A sibling with the ".tmp" suffix is removed as well. For example,
                        // "/x/a.mp4" also removes "/x/a.mp4.tmp".
                        File tmpFile = new File(path + ".tmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                        }
                        Context context = AppContextHolder.context;
                        StringBuilder stringBuilder = new StringBuilder(" delete:");
                        stringBuilder.append(file);
                        // Media store rows are deleted only once the file is really gone. If
                        // delete failed, the row stays and still matches the file left on disk.
                        boolean exists = file.exists();
                        try {
                            if (!exists) {
                                // The MIME type comes from the name alone, so this works even
                                // though the file no longer exists. Rows are matched by their
                                // _data column against the absolute path, and the number passed to
                                // MediaQuery.contentUri picks the table for each family. Files
                                // outside audio, video and image touch no row, and failures here
                                // are ignored so the scan below still runs.
                                String mimeType = FileUtils.getMimeType(file);
                                if (mimeType.startsWith("image")) {
                                    context.getContentResolver().delete(MediaQuery.contentUri(5), "_data=?", new String[]{file.getAbsolutePath()});
                                } else {
                                    if (mimeType.startsWith("video")) {
                                        context.getContentResolver().delete(MediaQuery.contentUri(3), "_data=?", new String[]{file.getAbsolutePath()});
                                    } else {
                                        if (mimeType.startsWith("audio")) {
                                            context.getContentResolver().delete(MediaQuery.contentUri(4), "_data=?", new String[]{file.getAbsolutePath()});
                                        }
                                    }
                                }
                            }
                        } catch (Exception unused) {
                        }
                        // Scanning the path afterwards asks the media scanner to refresh its entry
                        // for it; no callback is registered.
                        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                        return;
                    } catch (Exception unused2) {
                        return;
                    }
                }
            });
        }
    }

    /**
     * Reads the icon from an APK archive, which need not be installed. Returns null when the
     * archive cannot be parsed, or when loading the icon throws, including running out of memory
     * while decoding it.
     */
    public static Drawable getApkIcon(Context context, String apkPath) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(apkPath, 1);
        if (packageArchiveInfo != null) {
            ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
            // Pointing both source fields at the archive path makes loadIcon read resources from
            // that file.
            applicationInfo.sourceDir = apkPath;
            applicationInfo.publicSourceDir = apkPath;
            try {
                return applicationInfo.loadIcon(packageManager);
            } catch (Exception e) {
                return null;
            } catch (OutOfMemoryError e2) {
                return null;
            }
        }
        return null;
    }

    /**
     * A dot at index 0 counts as no extension, so ".nomedia" gives "". A trailing dot also gives
     * "". withDot keeps the dot in the result.
     */
    public static String getFileExtension(String name, boolean withDot) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf(46);
        // "x.tar.gz" gives "gz", or ".gz" with withDot; a null name gives "", like a name without
        // a dot.
        return (dot <= 0 || dot == name.length() - 1) ? "" : name.substring(withDot ? dot : dot + 1);
    }

    /**
     * When sourceName has no extension, the empty suffix always matches, so name is returned
     * unchanged.
     */
    public static String ensureExtension(String name, String sourceName) {
        String fileExtension = getFileExtension(sourceName, true);
        // endsWith is case-sensitive, so ("a.jpg", "b.JPG") gives "a.jpg.JPG", while ("photo",
        // "img.JPG") gives "photo.JPG". name must not be null.
        return !name.endsWith(fileExtension) ? name + fileExtension : name;
    }

    public static String stripExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf(46);
        // Uses the same dot rules as getFileExtension, so the two split a name the same way.
        // "x.tar.gz" gives "x.tar", while ".nomedia", "a." and "README" come back unchanged.
        return (dot <= 0 || dot == name.length() - 1) ? name : name.substring(0, dot);
    }

    /**
     * Starts a VIEW activity for the file and returns true only once startActivity has returned
     * without throwing. An empty path returns false silently. A missing file shows a toast and
     * returns false, and so does any exception, including no app being able to handle the intent.
     */
    public static boolean openFile(Activity activity, String path) {
        boolean opened = false;
        if (!TextUtils.isEmpty(path)) {
            SwofManager.getInstance().getConfig();
            try {
                File file = new File(path);
                if (!file.exists()) {
                    Toast.makeText(activity, activity.getResources().getString(SwofResources.StringIds.file_not_exist), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.VIEW");
                    String mimeType = getMimeType(file);
                    if (mimeType.startsWith("audio")) {
                        intent.putExtra("oneshot", 0);
                        intent.putExtra("configchange", 0);
                        mimeType = "audio/*";
                    } else {
                        if (mimeType.startsWith("video")) {
                            intent.putExtra("oneshot", 0);
                            intent.putExtra("configchange", 0);
                            mimeType = "video/*";
                        } else {
                            if (mimeType.startsWith("image")) {
                                intent.addCategory("android.intent.category.DEFAULT");
                                mimeType = "image/*";
                            } else {
                                if (mimeType.startsWith("text")) {
                                    intent.addCategory("android.intent.category.DEFAULT");
                                    mimeType = "text/plain";
                                }
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 24) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(FileProvider.getUriForFile(AppContextHolder.context, AppContextHolder.context.getPackageName() + ".swof_provider", file), mimeType);
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), mimeType);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    opened = true;
                }
            } catch (Exception e) {
                Toast.makeText(activity, "open error", Toast.LENGTH_SHORT).show();
            }
        }
        return opened;
    }

    private static String getApkPackageName(File file) {
        // Only names whose extension maps to the APK MIME type are parsed. Any other name, a
        // missing file, an archive the package manager cannot parse, or an exception gives null.
        if (!getMimeType(file).equals("application/vnd.android.package-archive") ? false : true) {
            if (file.exists()) {
                try {
                    PackageInfo packageArchiveInfo = AppContextHolder.context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 1);
                    if (packageArchiveInfo != null) {
                        return packageArchiveInfo.packageName;
                    }
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    private static boolean isPackageInstalled(String packageName) {
        if (packageName != null) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that is turned into false. Null also gives false, so this can take
                // getApkPackageName's result directly.
                AppContextHolder.context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        return false;
    }

    public static boolean isApkInstalled(String path) {
        // True only for an existing .apk file whose package is currently installed on the device.
        // The archive's version is not compared with the installed one.
        return isPackageInstalled(getApkPackageName(new File(path)));
    }

    public static void openReceivedItem(Activity activity, TransportFileBean transportFileBean) {
        String apkPackageName = getApkPackageName(new File(transportFileBean.filePath));
        // An APK whose package is installed launches that app. Anything else, including an APK not
        // yet installed, falls back to openFile on the path.
        if (apkPackageName == null || !isPackageInstalled(apkPackageName)) {
            openFile(activity, transportFileBean.filePath);
            return;
        }
        Context context = AppContextHolder.context;
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity. The
            // resulting exception is caught below and shows a toast.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(apkPackageName);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        } catch (Exception e) {
            Toast.makeText(context, context.getText(SwofResources.StringIds.swof_cant_open_app), Toast.LENGTH_LONG).show();
        }
    }

    public static String buildStoragePath(String fileName) {
        // Joins the directory SwofManager chooses for this name with the name itself: a directory
        // "/d" and "a.mp3" give "/d/a.mp3".
        return SwofManager.getInstance().getFilePathFor(fileName) + File.separator + fileName;
    }

    public static int getCategoryType(String name) {
        // Returns 0 for a blank name or an unknown or uncategorised type, 6 for APKs, 1 for audio,
        // 2 for video, 5 for images and 3 for text. getCategoryFolderName maps these codes to
        // folder names.
        if (StringUtils.isBlank(name)) {
            return 0;
        }
        String dotExtension = getDotExtension(name);
        // The APK test is a prefix check on the extension, done before the map lookup. So ".apk"
        // gives 6, and so does a longer extension such as ".apks".
        if (dotExtension.startsWith(".apk")) {
            return 6;
        }
        // The variable now holds the MIME type rather than the extension. Because the map lists
        // entries such as ".dat" under an image type, those files count as images here.
        dotExtension = mimeTypes.get(dotExtension);
        if (dotExtension == null) {
            return 0;
        }
        if (dotExtension.startsWith("audio")) {
            return 1;
        }
        if (dotExtension.startsWith("video")) {
            return 2;
        }
        if (dotExtension.startsWith("image")) {
            return 5;
        }
        if (dotExtension.startsWith("text")) {
            return 3;
        }
        return 0;
    }

    public static String getBluetoothDir() {
        // Prefers a Bluetooth folder at the storage root, then one under Download. Returns "" when
        // neither exists, and never creates either folder.
        String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File rootFolder = new File(absolutePath + File.separator + "Bluetooth");
        File downloadFolder = new File(absolutePath + File.separator + "Download" + File.separator + "Bluetooth");
        if (rootFolder.exists()) {
            return rootFolder.getAbsolutePath();
        }
        if (downloadFolder.exists()) {
            return downloadFolder.getAbsolutePath();
        }
        return "";
    }

    // Stores the text as the zip comment (followed by its little-endian length),
    // or overwrites an earlier share payload in place.
    public static void writeZipComment(File file, String text) {
        // Handles start as null so the finally block closes only those that were opened, ignoring
        // errors on close.
        RandomAccessFile randomAccessFile = null;
        ByteArrayOutputStream outputStream = null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            String comment;
            // Below API 19 ZipFile offers no getComment, so the file is treated as having no
            // comment and the append branch runs.
            if (Build.VERSION.SDK_INT >= 19) {
                comment = zipFile.getComment();
            } else {
                comment = null;
            }
            // A comment that exists but carries neither marker is left untouched. Only a file with
            // no comment, or one already holding a share payload, is written.
            if (comment != null && !comment.contains("share_ap") && !comment.contains("share_bp")) {
                return;
            }
            if (comment == null) {
                // Payload layout: the text bytes in the default charset, then the text length as
                // two little-endian bytes. A 10-byte text gives a 12-byte payload ending in 0A 00.
                byte[] bytes = text.getBytes();
                outputStream = new ByteArrayOutputStream();
                outputStream.write(bytes);
                outputStream.write(toLittleEndianBytes((short) bytes.length));
                byte[] payload = outputStream.toByteArray();
                randomAccessFile = new RandomAccessFile(file, "rw");
                // the last two bytes of the end-of-central-directory record hold the comment length
                randomAccessFile.seek(file.length() - 2);
                // Writing the payload length into that field turns the payload into the zip
                // comment and appends it, so the file grows by the payload length. A 12-byte
                // payload stores 0C 00 in the field, and the text's own length ends up in the
                // file's last two bytes, where readZipComment looks.
                randomAccessFile.write(toLittleEndianBytes((short) payload.length));
                randomAccessFile.write(payload);
            } else if (comment.contains("share_ap") || comment.contains("share_bp")) {
                // An earlier payload exists: its last two bytes give the old text length n, so the
                // old text starts n bytes before them, and the new bytes are written from there.
                // Neither length field is rewritten, so readZipComment keeps returning n bytes;
                // only a text of the same byte length replaces the payload exactly.
                byte[] bytes = text.getBytes();
                outputStream = new ByteArrayOutputStream();
                outputStream.write(bytes);
                byte[] payload = outputStream.toByteArray();
                randomAccessFile = new RandomAccessFile(file, "rw");
                long length = randomAccessFile.length();
                byte[] lengthBytes = new byte[2];
                long offset = length - 2;
                randomAccessFile.seek(offset);
                randomAccessFile.readFully(lengthBytes);
                // new byte[n].length is simply n, the old text length read just above.
                randomAccessFile.seek(offset - new byte[fromLittleEndianBytes(lengthBytes)].length);
                randomAccessFile.write(payload);
            }
        } catch (Exception e) {
            // Any failure, including a file that is not a valid zip, only sends an analytics
            // event; the exception itself is not passed along.
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "share";
            builder.action = "w_app_error";
            builder.send();
        } finally {
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }
            } catch (Exception unused) {
            }
        }
    }

    private static byte[] toLittleEndianBytes(short value) {
        // Writes the low byte first: 300 gives {0x2C, 0x01}. array() returns the whole two-byte
        // backing array whatever the position, so the flip does not change the result.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(value);
        ((Buffer) buffer).flip();
        return buffer.array();
    }

    public static String getInstalledApkComment(Context context) {
        // Reads the payload from this app's own installed APK, located through the package code
        // path.
        return readZipComment(new File(context.getPackageCodePath()));
    }

    // Reads the trailing payload written by writeZipComment: data followed by its little-endian length.
    public static String readZipComment(File file) {
        // A null file gives "", but any read failure gives null, so callers must handle both.
        if (file == null) {
            return "";
        }
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            long length = randomAccessFile.length();
            byte[] bytes = new byte[2];
            // A file shorter than two bytes makes this seek or read throw, and the catch returns
            // null.
            randomAccessFile.seek(length - 2);
            randomAccessFile.readFully(bytes);
            // Whatever the last two bytes hold is taken as the text length. A zip with no comment
            // ends in its zero comment-length field, so zero bytes are read and "" is returned. A
            // stored length of 32768 or more decodes as a negative short, so the allocation throws
            // and null is returned.
            bytes = new byte[fromLittleEndianBytes(bytes)];
            // The text sits directly before the length bytes: with a file length of 1000 and n =
            // 10, this reads bytes 988 to 997.
            randomAccessFile.seek((length - 2) - ((long) bytes.length));
            randomAccessFile.readFully(bytes);
            // Decoded as UTF-8, while writeZipComment encodes with the default charset, which is
            // UTF-8 on Android.
            return new String(bytes, "utf-8");
        } catch (Exception unused) {
            return null;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException unused2) {
                }
            }
        }
    }

    private static short fromLittleEndianBytes(byte[] bytes) {
        // Needs at least two bytes and reads bytes[0] as the low byte: {0x0A, 0x00} gives 10 and
        // {0x00, 0x80} gives -32768.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes[0]);
        buffer.put(bytes[1]);
        return buffer.getShort(0);
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String getShareAppDir() {
        // Creates Download/share_app in public external storage if needed and returns its absolute
        // path, which has no trailing separator because File drops it. If the folder neither
        // exists nor can be made, an analytics event is sent and "" is returned.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "share_app" + File.separator;
        File file = new File(path);
        if (file.exists() || file.mkdirs()) {
            path = file.getAbsolutePath();
        } else {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "share";
            builder.action = "get_f_error";
            builder.send();
            path = "";
        }
        return path;
    }

    public static File getCacheDir() {
        // Same pattern as getShareAppDir but for Download/cache. Failure returns null rather than
        // an empty string, so callers must null-check.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + "cache" + File.separator;
        File file = new File(path);
        if (!file.exists() && !file.mkdirs()) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "cache";
            builder.action = "get_c_f_error";
            builder.send();
            file = null;
        }
        return file;
    }

    public static boolean deleteChildren(File file) {
        // Empties a directory but keeps the directory itself. It stops at the first child that
        // cannot be removed and returns false, leaving the remaining children in place. A plain
        // file, a missing path or an empty directory returns true without deleting anything.
        if (file.isDirectory()) {
            String[] list = file.list();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (!deleteRecursively(new File(file, list[i]))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean deleteRecursively(File file) {
        boolean deleted = false;
        // Depth-first: children go before their directory, because delete fails on a non-empty
        // directory. If any child fails, the directory itself is not attempted.
        if (file.isDirectory()) {
            String[] list = file.list();
            if (list != null && list.length > 0) {
                for (int i = 0; i < list.length; i++) {
                    if (!deleteRecursively(new File(file, list[i]))) {
                        return false;
                    }
                }
            }
        }
        try {
            // A Throwable from delete, such as a SecurityException, leaves deleted false.
            deleted = file.delete();
        } catch (Throwable unused) {
        }
        return deleted;
    }

    public static String getCategoryFolderName(String name) {
        // Text files (category 3) share the "Files" folder with uncategorised names, since only
        // codes 1, 2, 5 and 6 get folders of their own.
        switch (getCategoryType(name)) {
            case 1:
                return "Audios";
            case 2:
                return "Videos";
            case 5:
                return "Photos";
            case 6:
                return "Apps";
            default:
                return "Files";
        }
    }

    /**
     * suffixes must hold at least four suffixes, and only the first four are checked. They are
     * compared against the lowercased name, so they must be lowercase. A file matching two
     * suffixes is added twice.
     */
    public static void collectFiles(String dirPath, List list, String... suffixes) {
        File file = new File(dirPath);
        // A missing path adds nothing. listFiles returns null for a non-directory or on an I/O
        // error, and that case is skipped.
        if (file.exists()) {
            List subDirs = new LinkedList();
            File[] files = file.listFiles();
            if (files != null) {
                // Files in this directory are checked before any subdirectory is entered, so
                // results come directory by directory, in the order listFiles returns.
                for (File child : files) {
                    if (child.isDirectory()) {
                        subDirs.add(child);
                    } else {
                        for (int i = 0; i < 4; i++) {
                            if (child.getName().toLowerCase().endsWith(suffixes[i])) {
                                try {
                                    // Errors while building an item are swallowed, so a file that
                                    // cannot be read is skipped without stopping the scan.
                                    addFileItem(child, list);
                                } catch (Exception unused) {
                                }
                                if (Integer.MAX_VALUE <= list.size()) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < subDirs.size(); i++) {
                // The same list and suffixes are passed down, so matches from the whole tree land
                // in one list, with one more stack frame per directory level.
                collectFiles(((File) subDirs.get(i)).getAbsolutePath(), list, suffixes);
            }
        }
    }

    public static void addFileItem(File file, List list) {
        // Builds an item with fileType 5 for any file. mediaId holds the last-modified time, and
        // thumbnail receives that time as a formatted date string, not an image.
        MediaFileBean mediaFileBean = new MediaFileBean();
        mediaFileBean.filePath = file.getAbsolutePath();
        // The id is the low 32 bits of the current time plus a random long, so it is effectively
        // random, and two items can share one.
        mediaFileBean.id = (int) (System.currentTimeMillis() + new Random().nextLong());
        // The shown name drops the extension by stripExtension's rules, so "clip.mp4" shows as
        // "clip".
        mediaFileBean.fileName = stripExtension(file.getName());
        mediaFileBean.fileSize = file.length();
        mediaFileBean.sizeText = formatSize(mediaFileBean.fileSize);
        mediaFileBean.fileType = 5;
        mediaFileBean.mediaId = Long.valueOf(file.lastModified());
        mediaFileBean.thumbnail = CommonUtils.formatDate(mediaFileBean.mediaId.longValue());
        list.add(mediaFileBean);
    }

    static {
        // Every key must be a lowercase extension with a leading dot to match getDotExtension's
        // output. Families matter more than exact types here: getCategoryType and openFile look
        // only at the audio, video, image and text prefixes. The APK entry is also what
        // getApkPackageName tests against. A repeated key, such as .gif below, overwrites the
        // earlier entry with the same value.
        mimeTypes.put(".apk", "application/vnd.android.package-archive");
        mimeTypes.put(".3gp", "video/3gpp");
        mimeTypes.put(".3gpp", "video/3gpp");
        mimeTypes.put(".avi", "video/x-msvideo");
        mimeTypes.put(".asf", "video/x-ms-asf");
        mimeTypes.put(".asx", "video/x-ms-asf");
        mimeTypes.put(".fvi", "video/isivideo");
        mimeTypes.put(".flv", "video/x-msvideo");
        mimeTypes.put(".lsf", "video/x-ms-asf");
        mimeTypes.put(".lsx", "video/x-ms-asf");
        mimeTypes.put(".m4u", "video/vnd.mpegurl");
        mimeTypes.put(".m4v", "video/x-m4v");
        mimeTypes.put(".mov", "video/quicktime");
        mimeTypes.put(".mp4", "video/mp4");
        mimeTypes.put(".mpe", "video/mpeg");
        mimeTypes.put(".mpeg", "video/mpeg");
        mimeTypes.put(".mpg", "video/mpeg");
        mimeTypes.put(".mpg4", "video/mp4");
        mimeTypes.put(".mng", "video/x-mng");
        mimeTypes.put(".movie", "video/x-sgi-movie");
        mimeTypes.put(".pvx", "video/x-pv-pvx");
        mimeTypes.put(".qt", "video/quicktime");
        mimeTypes.put(".rv", "video/vnd.rn-realvideo");
        mimeTypes.put(".rmvb", "video/x-pn-realvideo");
        mimeTypes.put(".letv", "video/letv");
        mimeTypes.put(".vdo", "video/vdo");
        mimeTypes.put(".viv", "video/vivo");
        mimeTypes.put(".vivo", "video/vivo");
        mimeTypes.put(".wm", "video/x-ms-wm");
        mimeTypes.put(".wmv", "video/x-ms-wmv");
        mimeTypes.put(".wmx", "video/x-ms-wmx");
        mimeTypes.put(".wv", "video/wavelet");
        mimeTypes.put(".wvx", "video/x-ms-wvx");
        mimeTypes.put(".aac", "audio/x-mpeg");
        mimeTypes.put(".amr", "audio/x-mpeg");
        mimeTypes.put(".aif", "audio/x-aiff");
        mimeTypes.put(".aifc", "audio/x-aiff");
        mimeTypes.put(".aiff", "audio/x-aiff");
        mimeTypes.put(".als", "audio/X-Alpha5");
        mimeTypes.put(".au", "audio/basic");
        mimeTypes.put(".awb", "audio/amr-wb");
        mimeTypes.put(".es", "audio/echospeech");
        mimeTypes.put(".esl", "audio/echospeech");
        mimeTypes.put(".imy", "audio/melody");
        mimeTypes.put(".it", "audio/x-mod");
        mimeTypes.put(".itz", "audio/x-mod");
        mimeTypes.put(".ape", "audio/ape");
        mimeTypes.put(".flac", "audio/flac");
        mimeTypes.put(".m15", "audio/x-mod");
        mimeTypes.put(".m3u", "audio/x-mpegurl");
        mimeTypes.put(".m3url", "audio/x-mpegurl");
        mimeTypes.put(".ma1", "audio/ma1");
        mimeTypes.put(".ma2", "audio/ma2");
        mimeTypes.put(".ma3", "audio/ma3");
        mimeTypes.put(".ma5", "audio/ma5");
        mimeTypes.put(".mdz", "audio/x-mod");
        mimeTypes.put(".mid", "audio/midi");
        mimeTypes.put(".midi", "audio/midi");
        mimeTypes.put(".m4a", "audio/mp4a-latm");
        mimeTypes.put(".m4b", "audio/mp4a-latm");
        mimeTypes.put(".m4p", "audio/mp4a-latm");
        mimeTypes.put(".mp2", "audio/x-mpeg");
        mimeTypes.put(".mp3", "audio/x-mpeg");
        mimeTypes.put(".mpga", "audio/mpeg");
        mimeTypes.put(".mio", "audio/x-mio");
        mimeTypes.put(".mod", "audio/x-mod");
        mimeTypes.put(".nsnd", "audio/nsnd");
        mimeTypes.put(".ogg", "audio/ogg");
        mimeTypes.put(".pac", "audio/x-pac");
        mimeTypes.put(".pae", "audio/x-epac");
        mimeTypes.put(".qcp", "audio/vnd.qcelp");
        mimeTypes.put(".ra", "audio/x-pn-realaudio");
        mimeTypes.put(".ram", "audio/x-pn-realaudio");
        mimeTypes.put(".rm", "audio/x-pn-realaudio");
        mimeTypes.put(".rmf", "audio/x-rmf");
        mimeTypes.put(".rmm", "audio/x-pn-realaudio");
        mimeTypes.put(".rpm", "audio/x-pn-realaudio-plugin");
        mimeTypes.put(".s3m", "audio/x-mod");
        mimeTypes.put(".s3z", "audio/x-mod");
        mimeTypes.put(".smd", "audio/x-smd");
        mimeTypes.put(".smz", "audio/x-smd");
        mimeTypes.put(".snd", "audio/basic");
        mimeTypes.put(".vox", "audio/voxware");
        mimeTypes.put(".vqe", "audio/x-twinvq-plugin");
        mimeTypes.put(".vqf", "audio/x-twinvq");
        mimeTypes.put(".vql", "audio/x-twinvq");
        mimeTypes.put(".stm", "audio/x-mod");
        mimeTypes.put(".vib", "audio/vib");
        mimeTypes.put(".tsi", "audio/tsplayer");
        mimeTypes.put(".ult", "audio/x-mod");
        mimeTypes.put(".wav", "audio/x-wav");
        mimeTypes.put(".wma", "audio/x-ms-wma");
        mimeTypes.put(".wax", "audio/x-ms-wax");
        mimeTypes.put(".xm", "audio/x-mod");
        mimeTypes.put(".xmz", "audio/x-mod");
        mimeTypes.put(".bmp", "image/bmp");
        mimeTypes.put(".cal", "image/x-cals");
        mimeTypes.put(".cod", "image/cis-cod");
        mimeTypes.put(".dcx", "image/x-dcx");
        mimeTypes.put(".eri", "image/x-eri");
        mimeTypes.put(".fh4", "image/x-freehand");
        mimeTypes.put(".fh5", "image/x-freehand");
        mimeTypes.put(".fhc", "image/x-freehand");
        mimeTypes.put(".fif", "image/fif");
        mimeTypes.put(".fpx", "image/x-fpx");
        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".gif", "image/gif");
        mimeTypes.put(".ief", "image/ief");
        mimeTypes.put(".ifm", "image/gif");
        mimeTypes.put(".ifs", "image/ifs");
        mimeTypes.put(".j2k", "image/j2k");
        mimeTypes.put(".jpe", "image/jpeg");
        mimeTypes.put(".jpz", "image/jpeg");
        mimeTypes.put(".jpeg", "image/jpeg");
        mimeTypes.put(".jpg", "image/jpeg");
        mimeTypes.put(".mil", "image/x-cals");
        mimeTypes.put(".xbm", "image/x-xbitmap");
        mimeTypes.put(".nbmp", "image/nbmp");
        mimeTypes.put(".nokia-op-logo", "image/vnd.nok-oplogo-color");
        mimeTypes.put(".pbm", "image/x-portable-bitmap");
        mimeTypes.put(".pcx", "image/x-pcx");
        mimeTypes.put(".pda", "image/x-pda");
        mimeTypes.put(".pgm", "image/x-portable-graymap");
        mimeTypes.put(".pict", "image/x-pict");
        mimeTypes.put(".png", "image/png");
        mimeTypes.put(".pnm", "image/x-portable-anymap");
        mimeTypes.put(".pnz", "image/png");
        mimeTypes.put(".ppm", "image/x-portable-pixmap");
        mimeTypes.put(".qti", "image/x-quicktime");
        mimeTypes.put(".qtif", "image/x-quicktime");
        // .dat and .temp map to an image type, so getCategoryType counts them as images and
        // openFile offers them to image viewers.
        mimeTypes.put(".dat", "image/map");
        mimeTypes.put(".temp", "image/map");
        mimeTypes.put(".ras", "image/x-cmu-raster");
        mimeTypes.put(".rf", "image/vnd.rn-realflash");
        mimeTypes.put(".rgb", "image/x-rgb");
        mimeTypes.put(".rp", "image/vnd.rn-realpix");
        mimeTypes.put(".si6", "image/si6");
        mimeTypes.put(".si7", "image/vnd.stiwap.sis");
        mimeTypes.put(".si9", "image/vnd.lgtwap.sis");
        mimeTypes.put(".svf", "image/vnd");
        mimeTypes.put(".svg", "image/svg-xml");
        mimeTypes.put(".svh", "image/svh");
        mimeTypes.put(".tif", "image/tiff");
        mimeTypes.put(".tiff", "image/tiff");
        mimeTypes.put(".toy", "image/toy");
        mimeTypes.put(".wbmp", "image/vnd.wap.wbmp");
        mimeTypes.put(".wi", "image/wavelet");
        mimeTypes.put(".xpm", "image/x-xpixmap");
        mimeTypes.put(".xwd", "image/x-xwindowdump");
        mimeTypes.put(".wpng", "image/x-up-wpng");
        // Every type from here on starts with "text", so openFile sends all of them as text/plain,
        // HTML and XML included.
        mimeTypes.put(".asc", "text/plain");
        mimeTypes.put(".c", "text/plain");
        mimeTypes.put(".conf", "text/plain");
        mimeTypes.put(".cpp", "text/plain");
        mimeTypes.put(".css", "text/css");
        mimeTypes.put(".dhtml", "text/html");
        mimeTypes.put(".etx", "text/x-setext");
        mimeTypes.put(".h", "text/plain");
        mimeTypes.put(".hdm", "text/x-hdml");
        mimeTypes.put(".hdml", "text/x-hdml");
        mimeTypes.put(".htm", "text/html");
        mimeTypes.put(".html", "text/html");
        mimeTypes.put(".hts", "text/html");
        mimeTypes.put(".jad", "text/vnd.sun.j2me.app-descriptor");
        mimeTypes.put(".java", "text/plain");
        mimeTypes.put(".log", "text/plain");
        mimeTypes.put(".mrl", "text/x-mrml");
        mimeTypes.put(".mel", "text/x-vmel");
        mimeTypes.put(".talk", "text/x-speech");
        mimeTypes.put(".prop", "text/plain");
        mimeTypes.put(".r3t", "text/vnd.rn-realtext3d");
        mimeTypes.put(".rt", "text/vnd.rn-realtext");
        mimeTypes.put(".rtx", "text/richtext");
        mimeTypes.put(".rc", "text/plain");
        mimeTypes.put(".sgm", "text/x-sgml");
        mimeTypes.put(".sgml", "text/x-sgml");
        mimeTypes.put(".spc", "text/x-speech");
        mimeTypes.put(".tsv", "text/tab-separated-values");
        mimeTypes.put(".txt", "text/plain");
        mimeTypes.put(".vcf", "text/x-vcard");
        mimeTypes.put(".xsit", "text/xml");
        mimeTypes.put(".xsl", "text/xml");
        mimeTypes.put(".xul", "text/xul");
        mimeTypes.put(".wml", "text/vnd.wap.wml");
        mimeTypes.put(".wmls", "text/vnd.wap.wmlscript");
        mimeTypes.put(".wmlscript", "text/vnd.wap.wmlscript");
        mimeTypes.put(".xml", "text/xml");
        mimeTypes.put(".ws", "text/vnd.wap.wmlscript");
    }

    public static boolean addApkItem(File file, List list) {
        // Builds a list item from an APK archive, using the label stored in the archive. Returns
        // false without adding anything when the package manager cannot parse the archive. path
        // holds the package name, and fileType 6 matches getCategoryType's APK code.
        PackageManager packageManager = AppContextHolder.context.getPackageManager();
        PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 1);
        if (packageArchiveInfo == null) {
            return false;
        }
        ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
        FileInfoBean fileInfoBean = new FileInfoBean();
        if (Build.VERSION.SDK_INT >= 8) {
            // Setting both source fields to the archive path lets the label calls below read the
            // archive's own resources.
            packageArchiveInfo.applicationInfo.sourceDir = file.getAbsolutePath();
            packageArchiveInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
        }
        fileInfoBean.fileName = applicationInfo.loadLabel(packageManager).toString();
        // This assignment replaces the one above, so only getApplicationLabel's result is kept.
        fileInfoBean.fileName = packageManager.getApplicationLabel(applicationInfo).toString();
        fileInfoBean.filePath = file.getAbsolutePath();
        fileInfoBean.fileSize = file.length();
        fileInfoBean.sizeText = formatSize(fileInfoBean.fileSize);
        fileInfoBean.path = applicationInfo.packageName;
        fileInfoBean.fileType = 6;
        list.add(fileInfoBean);
        return true;
    }
}
