/*
 * Turns the native scanner's result strings into FCFile and FCDirectory objects. Each string must
 * read suffix, then ":#:", then size, then ":@:", then path. getFiles and getDirs convert a whole
 * list and skip empty entries.
 */
package com.pp.fcscanner.util;

import android.text.TextUtils;

import com.pp.fcscanner.model.FCDirectory;
import com.pp.fcscanner.model.FCFile;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static FCDirectory generateDir(String content) {
        if(TextUtils.isEmpty(content)) {
            return null;
        }
        // Example: "mp4:#:1024:@:/sdcard/a.mp4" gives flag1 3 and flag2 10, so suffix "mp4", size
        // "1024" and path "/sdcard/a.mp4". If either marker is missing, indexOf returns -1 and the
        // size substring throws StringIndexOutOfBoundsException. That exception is outside the try
        // below, so it reaches the caller.
        int flag1 = content.indexOf(":#:");
        int flag2 = content.indexOf(":@:");
        String path = content.substring(flag2+3);
        String tmpSize = content.substring(flag1+3, flag2);
        long size = 0L;
        try {
            // A size that is not a number leaves size at 0 rather than dropping the entry.
            size = Long.parseLong(tmpSize);
        } catch(Exception e) {
        }

        String tmpSuffix = content.substring(0, flag1);
        FCDirectory dir = new FCDirectory();
        dir.setPath(path);
        dir.setSize(size);
        dir.setSuffix(tmpSuffix);
        return dir;
    }

    public static FCFile generateFile(String content) {
        if(TextUtils.isEmpty(content)) {
            return null;
        }
        // Same parsing as generateDir; the first ":#:" and first ":@:" decide the split.
        int flag1 = content.indexOf(":#:");
        int flag2 = content.indexOf(":@:");
        String path = content.substring(flag2+3);
        String tmpSize = content.substring(flag1+3, flag2);
        long size = 0L;
        try {
            size = Long.parseLong(tmpSize);
        } catch(Exception e) {
        }

        String tmpSuffix = content.substring(0, flag1);
        FCFile dir = new FCFile();
        dir.setPath(path);
        dir.setSize(size);
        dir.setSuffix(tmpSuffix);
        return dir;
    }

    public static List<FCDirectory> getDirs(List<String> list) {
        List<FCDirectory> dirList = new ArrayList<FCDirectory>();
        // Never returns null; a null or empty input gives a new empty list.
        if(list == null || list.size() == 0) {
            return dirList;
        }
        for (String aList : list) {
            FCDirectory dir = generateDir(aList);
            if (dir != null) {
                dirList.add(dir);
            }
        }
        return dirList;
    }

    public static List<FCFile> getFiles(List<String> list) {
        List<FCFile> dirList = new ArrayList<FCFile>();
        // Null or empty input yields a new empty list, as in getDirs.
        if(list == null || list.size() == 0) {
            return dirList;
        }
        for (String aList : list) {
            FCFile dir = generateFile(aList);
            if (dir != null) {
                dirList.add(dir);
            }
        }
        return dirList;
    }
}
