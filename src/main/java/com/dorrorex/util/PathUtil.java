/*
 * Lists files as TransportFileBean entries and builds breadcrumb and parent paths for a file
 * browser, all against the volume list held by the StorageVolumes singleton. When more than one
 * volume exists, the separator path stands for a virtual root whose children are the volumes, and
 * getFileList, getPrimaryPath, buildPathMap and getParentPath all follow that rule. Listing goes
 * from getFileList through recursive listFilesIn into one list, sorted once at the end with
 * NAME_COMPARATOR.
 */
package com.dorrorex.util;

import android.content.Context;

import com.dorrorex.SwofResources;
import com.dorrorex.model.TransportFileBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PathUtil {

    public static String separator = File.separator;

    /**
     * Orders nulls first, then directories before files, then by case-insensitive name
     */
    private static Comparator<TransportFileBean> NAME_COMPARATOR = new Comparator() {
        @Override
        public final int compare(Object aObject, Object bObject) {
            TransportFileBean a = (TransportFileBean) aObject;
            TransportFileBean b = (TransportFileBean) bObject;
            int result = -1;
            if (a == null && b == null) {
                result = 0;
            } else if (a == null && b != null) {
                result = -1;
            } else if (a != null && b == null) {
                result = 1;
            } else {
                if (a.isDirectory) {
                    // Directories come before files
                    if (!b.isDirectory) {
                        return -1;
                    }
                } else {
                    if (b.isDirectory) {
                        return 1;
                    }
                }

                // Both are directories or both are files, compare by name
                String nameA = a.fileName.toLowerCase();
                String nameB = b.fileName.toLowerCase();
                // fileName has its extension stripped, so "a.txt" and "a.jpg" compare equal;
                // Collections.sort is stable and keeps their listing order.
                result = nameA.compareTo(nameB);
            }
            return result;
        }
    };

    /**
     * Returns null only when a single path does not exist. An exception thrown while listing is
     * swallowed, and whatever was gathered so far is still sorted and returned.
     */
    public static ArrayList<TransportFileBean> getFileList(String path, boolean includeChinldrenInDirs, boolean mIsHideHidden, boolean calculateChildrenCount) {
        ArrayList<TransportFileBean> fileList = new ArrayList<>();
        try {
            // With exactly one volume, the separator path is listed as a real directory instead.
            if (path.equals(separator) && StorageVolumes.getInstance().paths.size() > 1) {
                for (String p : StorageVolumes.getInstance().paths) {
                    fileList.addAll(listFilesIn(includeChinldrenInDirs, new File(p), mIsHideHidden, calculateChildrenCount));
                }
            } else {
                File parentFile = new File(path);
                if (!parentFile.exists()) {
                    return null;
                }

                fileList.addAll(listFilesIn(includeChinldrenInDirs, parentFile, mIsHideHidden, calculateChildrenCount));
            }
        } catch (Exception e) {
        }
        Collections.sort(fileList, NAME_COMPARATOR);
        return fileList;
    }

    private static ArrayList<TransportFileBean> listFilesIn(boolean includeChinldrenInDirs, File path, boolean mIsHideHidden, boolean calculateChildrenCount) {
        ArrayList<TransportFileBean> fileList = new ArrayList<>();

        if (path != null) {
            File[] allFiles;
            if (path.isDirectory()) {
                allFiles = path.listFiles();
                if (allFiles == null) {
                    // An unreadable folder lists as empty, so its siblings are still listed.
                    allFiles = new File[0];
                }
            } else {
                allFiles = new File[]{path};
            }
            for (File file : allFiles) {
                if (mIsHideHidden && file.getName().startsWith(".")) {
                    // File is hidden and the caller requested to skip hidden files
                    continue;
                }
                // With includeChinldrenInDirs, a directory gets no entry of its own; only its
                // descendant files are added, which flattens the tree.
                if (includeChinldrenInDirs && file.isDirectory()) {
                    // Need to get children resources
                    fileList.addAll(listFilesIn(includeChinldrenInDirs, file, mIsHideHidden, calculateChildrenCount));
                } else {
                    TransportFileBean fb = new TransportFileBean();
                    fb.timestamp = file.lastModified();
                    fb.filePath = file.getPath();
                    fb.fileSize = file.length();
                    fb.sizeText = FileUtils.formatSize(fb.fileSize);
                    fb.isDirectory = file.isDirectory();
                    // Directories always get type 4, whatever their name; files are typed from
                    // their full name before the extension is stripped below.
                    fb.fileType = fb.isDirectory ? 4 : FileUtils.getCategoryType(file.getName());
                    fb.fileName = FileUtils.stripExtension(file.getName());
                    if (calculateChildrenCount && fb.isDirectory) {
                        File[] children = file.listFiles();
                        // The count covers every child, including names starting with ".", even
                        // when hidden files are being skipped; an unreadable folder counts 0.
                        fb.count = children != null ? children.length : 0;
                    }
                    fileList.add(fb);
                }
            }
        }

        return fileList;
    }

    public static final String getPrimaryPath() {
        List<String> paths = StorageVolumes.getInstance().paths;
        // Any volume count other than one, including zero, yields the separator as the virtual
        // root.
        return paths.size() == 1 ? paths.get(0) : separator;
    }

    /**
     * Keys are cumulative paths and values the segment names, in root-to-leaf order because the
     * map is a LinkedHashMap. For example, with one volume, primaryPath "/storage/emulated/0" and
     * path "/storage/emulated/0/DCIM/Camera", the result is "/storage/emulated/0/DCIM"→"DCIM",
     * then "/storage/emulated/0/DCIM/Camera"→"Camera".
     */
    public static HashMap<String, String> buildPathMap(Context context, String path, String primaryPath, boolean isRemovable) {
        HashMap<String, String> pathMap = new LinkedHashMap<>();
        if (StorageVolumes.getInstance().paths.size() == 1 || isRemovable) {
            path = path.replace(primaryPath, "");
        } else {
            // With several volumes, the first volume whose path prefixes path becomes the base and
            // its label is the first map entry; if none matches, path and primaryPath stay as
            // passed.
            for (Map.Entry<String, String> volumeLabel : getVolumeLabels(context).entrySet()) {
                if (path.startsWith(volumeLabel.getKey())) {
                    pathMap.put(volumeLabel.getKey(), volumeLabel.getValue());
                    path = path.replace(volumeLabel.getKey(), "");
                    primaryPath = volumeLabel.getKey();
                    break;
                }
            }
        }
        String[] parts = path.split(File.separator);
        String pathToBuild = primaryPath;
        for (String part : parts) {
            // The split leaves an empty first part for a leading separator, and that part is
            // skipped here.
            if (!StringUtils.isBlank(part)) {
                if (!(StringUtils.isBlank(pathToBuild) || StringUtils.isBlank(part))) {
                    // Dropping a trailing separator keeps a base like "/" from producing "//DCIM".
                    if (pathToBuild.endsWith(File.separator)) {
                        pathToBuild = pathToBuild.substring(0, pathToBuild.length() - 1);
                    }
                    String segment = part;
                    if (segment.startsWith(File.separator)) {
                        segment = segment.substring(1);
                    }
                    pathToBuild = pathToBuild + File.separator
                            + segment;
                }
                pathMap.put(pathToBuild, part);
            }
        }
        return pathMap;
    }

    private static HashMap<String, String> getVolumeLabels(Context context) {
        HashMap<String, String> volumeLabels = new HashMap<>();
        List<String> volumePaths = StorageVolumes.getInstance().paths;
        int N = volumePaths.size();
        for (int index = 0; index < N; index++) {
            // Every volume, the first included, gets the same label text with its index appended,
            // so the label for index 1 ends in "1".
            volumeLabels.put(volumePaths.get(index), context.getResources().getString(SwofResources.StringIds.swof_sd_card) + index);
        }
        return volumeLabels;
    }

    public static String getParentPath(String path) {
        String parent = null;
        // A volume root's parent is the virtual root when there are several volumes, or the volume
        // itself when there is only one.
        if (StorageVolumes.getInstance().paths.contains(path)) {
            parent = getPrimaryPath();
        } else if (!StringUtils.isBlank(path)) {
            File pathFile = new File(path);
            if (pathFile.exists()) {
                parent = pathFile.getParent();
            } else {
                // For a path that does not exist, the parent is cut from the text:
                // "/sdcard/missing/" loses its trailing separator and gives "/sdcard".
                if (path.endsWith(File.separator)) {
                    path = path.substring(0, path.length() - 1);
                }
                int sepIndex = path.lastIndexOf(File.separator);
                // The separator must sit past index 1, so "/a" and "x/y" both return null, while
                // "/a/b" gives "/a".
                if (sepIndex > 0 && sepIndex - 1 > 0) {
                    parent = path.substring(0, sepIndex);
                }
            }
        }

        return parent;
    }
}
