/*
 * Keeps the monitor's files in one directory under the app's data dir. These are counter files
 * holding a single decimal number, line logs rewritten in full on each append, and record files
 * named by a millisecond timestamp with .wa that hold Base64 text. loadRecords decodes every
 * digit-named file and remembers in pendingFiles each one that yields text. deleteExpired then
 * deletes those remembered files plus any timestamp-named file older than three days, so records
 * are cleared only after a load. Errors are swallowed throughout: reads fall back to -1, 0 or an
 * empty string, and failed writes are skipped.
 */
package com.talrabex.monitor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.ralleren.stat2.StatDebug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存数据至本地
 */
public final class LogFileWriter {
    /**
     * Holds the files from loadRecords calls since the last deleteExpired; it grows across loads
     * and is emptied only by deleteExpired.
     */
    private List<File> pendingFiles = new ArrayList<>();
    /**
     * The constructor replaces this default with a path ending in a slash, and most methods append
     * file names to it directly.
     */
    public String baseDir = "/sdcard/";

    /**
     * @param producer 缓存文件的生产者（使用者）
     */
    LogFileWriter(Context context, String producer) {
        // For dataDir /d and producer p this gives /d/p/tiny_wa_monitor/.
        baseDir = context.getApplicationInfo().dataDir + '/' + producer + "/tiny_wa_monitor/";
        ensureDir();
    }

    /**
     * 读取event日志文件中的数量，如果读取出错，则返回-1
     */
    public final int readEventCount() {
        int result = -1;
        try {
            String content = readFile(baseDir + "on_event.log", false);
            // A missing file reads as an empty string, whose parse throws, so a missing counter
            // gives -1 just like a corrupt one; a file holding 7 gives 7.
            result = Integer.parseInt(content);
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * 读取已存储的record数量，如果读取错误，则返回-1
     */
    public final int readSaveCount() {
        // Unlike readCount, these readers report a missing or bad counter as -1 rather than 0.
        int result = -1;
        try {
            String content = readFile(baseDir + "save_file.log", false);
            result = Integer.parseInt(content);
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * 读取已取出的record数量，如果读取错误，则返回-1
     */
    public final int readGetCount() {
        int result = -1;
        try {
            String content = readFile(baseDir + "get_file.log", false);
            result = Integer.parseInt(content);
        } catch (Exception e) {
            result = -1;
        }
        return result;
    }

    /**
     * 重置指定文件计数
     */
    public final void resetCounter(String file) {
        // Overwrites the counter with 0, creating the file if needed; the directory is not checked
        // first, so if it is missing the counter is left as it was.
        writeFile(baseDir + file, "0");
    }

    /**
     * 以覆盖方式写入文件
     */
    public static void writeFile(String fileName, String content) {
        File file = new File(fileName);
        // If creation fails the write is skipped without any signal to the caller.
        if (!file.exists()) { //如果文件不存在
            if (!createFile(fileName)) {
                return;
            }
        }

        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates the file, so content replaces what was there; getBytes
            // uses the platform default charset.
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(content.getBytes());
        } catch (IOException ignore) {
            // 写入失败时忽略
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 追加一行内容到文件
     */
    public final void appendLog(String filename, String content) {
        // Reads the whole file and writes it back with content added, so the cost grows with the
        // file size.
        ensureDir();
        String fileUrl = baseDir + filename;
        if (fileExists(fileUrl)) {
            String original = readFile(fileUrl, false);//获取已有内容
            // A newline is inserted only after non-empty old text that lacks one; old text a plus
            // content b gives a, newline, b, newline.
            if (!TextUtils.isEmpty(original)) {
                if (!original.endsWith("\n")) {
                    original = original + "\n";
                }
            }
            content = original + content;

            if (!content.endsWith("\n")) {
                content = content + "\n";
            }
            writeFile(fileUrl, content);
        } else {
            if (createFile(fileUrl)) {
                // A new file gets the content plus a newline.
                writeFile(fileUrl, content + "\n");
            }
        }
    }

    /**
     * 添加计数至指定文件
     */
    public final void increaseCount(String filename, int increment) {
        if (StatDebug.enabled) {
            new StringBuilder("increase count in file ").append(filename).append(" count:").append(increment);
        }
        ensureDir();
        String fileUrl = baseDir + filename;
        if (fileExists(fileUrl)) {
            // An unreadable or empty file counts as 0, so a file holding 3 with increment 2
            // becomes 5.
            int fileCount = readCount(fileUrl);
            if (StatDebug.enabled) {
                new StringBuilder().append(filename).append(" exist, before add, count ").append(fileCount);
            }
            fileCount += increment;
            if (StatDebug.enabled) {
                new StringBuilder().append(filename).append(" exist, after add, count ").append(fileCount);
            }
            writeFile(fileUrl, String.valueOf(fileCount));
        } else {
            // A new file starts at the increment itself.
            if (createFile(fileUrl)) {
                writeFile(fileUrl, String.valueOf(increment));
                if (StatDebug.enabled) {
                    new StringBuilder().append(filename).append(" before is 0, now count is  ").append(increment);
                }
            }
        }
    }

    /**
     * Returns 0, not -1, for empty or non-numeric content, so increaseCount restarts a corrupt
     * counter from the increment.
     */
    private static int readCount(String filePath) {
        int logCount = 0;
        try {
            String content = readFile(filePath, false);
            if (!TextUtils.isEmpty(content)) { // 文件内容不为空
                logCount = Integer.parseInt(content);
            }
        } catch (Exception ignore) {
        }
        return logCount;
    }

    /**
     * digitOnly，用于加载record时文件的判断
     */
    private static String readFile(String filePath, boolean digitOnly) {
        String result = null;
        File file = new File(filePath);
        // With digitOnly set, files whose names do not start with a digit, such as on_event.log,
        // are treated as missing and give an empty string; this keeps loadRecords off the counter
        // and log files.
        if (file.exists() && !file.isDirectory() && (!digitOnly || Character.isDigit(file.getName().charAt(0)))) {
            // The buffer is sized from the file length and filled by a single read; if that read
            // returns fewer bytes, the method returns null instead of text.
            byte[] buff = new byte[(int) file.length()];

            BufferedInputStream bis = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                int realLength = bis.read(buff, 0, buff.length);
                if (realLength < buff.length) {
                    return result;
                }
            } catch (Exception ignore) {
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (Exception ignore) {
                }
            }
            result = new String(buff);
        } else {
            // A missing path or a directory gives an empty string.
            result = "";
        }
        return result;
    }

    /**
     * 文件是否存在
     */
    public static boolean fileExists(String fileUrl) {
        boolean exist = false;
        // A null or empty path counts as missing.
        if (!TextUtils.isEmpty(fileUrl)) {
            try {
                File file = new File(fileUrl);
                exist = file.exists();
            } catch (Exception ignore) {
            }
        }
        return exist;
    }

    /**
     * 以新的文件名保存（文件名命名格式：当前时间戳.wa）
     */
    public final void saveRecord(byte[] data) {
        ensureDir();
        //以时间戳命名
        String fileName = String.valueOf(System.currentTimeMillis()) + ".wa";
        File file = new File(baseDir, fileName);
        try {
            // Only an IOException from creation aborts the save; the write then replaces any
            // existing bytes.
            file.createNewFile();
        } catch (IOException e) {
            return;
        }
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(data);
        } catch (IOException ignore) {
            // 写入失败时忽略
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {
            }
        }
    }

    public final List<String> loadRecords() {
        List<String> contents = new ArrayList<>();
        // Lists every entry in baseDir, not only .wa files; the digit filter is applied inside
        // readFile.
        File[] files = listRecordFiles();
        if (files != null && files.length > 0) {
            for (File child : files) {
                String content = readFile(child.getAbsolutePath(), true);

                String deContent = "";
                try {
                    // Non-record files read as empty and decode to empty, and invalid input throws
                    // and is caught. Either way the file is neither returned nor added to
                    // pendingFiles, so a bad record file is removed only once deleteExpired finds
                    // it older than three days.
                    byte[] decoded = Base64.decode(content, Base64.DEFAULT);
                    deContent = new String(decoded);
                } catch (Exception ignore) {
                    // 解码出异常，忽略
                }
                if (!TextUtils.isEmpty(deContent)) { // 解码有效
                    pendingFiles.add(child);
                    contents.add(deContent);
                }
            }
        }
        return contents;
    }

    private File[] listRecordFiles() {
        File dir = new File(baseDir);
        // listFiles returns null if the directory is missing or cannot be read, and both callers
        // check for that.
        File[] result = dir.listFiles();
        return result;
    }

    public final void deleteExpired() {
        // Files returned by earlier loadRecords calls are deleted first, whatever their age, and
        // then the list is cleared.
        for (File file : pendingFiles) {
            file.delete();
        }
        pendingFiles.clear();
        File[] files = listRecordFiles();
        if (files == null) {
            return;
        }
        // 超过三天的要删除，按时间戳计算，时间戳存在文件名上
        long curTime = System.currentTimeMillis();
        for (File file : files) {
            long fileTime = parseTimestamp(file.getName());
            // 259200000 ms is 3 x 24 x 60 x 60 x 1000, three days. A file named 1000.wa is deleted
            // once the clock passes 259201000, and names that give -1 are never aged out.
            if (fileTime >= 0 && curTime - fileTime > 259200000L) {
                file.delete();
            }
        }
    }

    /**
     * Takes the part before the first dot. For example, "12345.wa" gives 12345. "on_event.log" or
     * "1a.wa" gives -1, which deleteExpired leaves in place.
     */
    private static long parseTimestamp(String name) {
        long time = -1l;
        try {
            // split takes a regex, so the dot must be escaped; an unescaped dot would match every
            // character and leave no parts.
            String[] ss = name.split("\\.");
            if (ss.length == 0) {
                if (StatDebug.enabled) {
                    new StringBuilder().append(name).append(" name invalid");
                }
            } else {
                String stamp = ss[0];
                if (Character.isDigit(stamp.charAt(0))) {
                    time = Long.parseLong(stamp);
                }
            }
        } catch (NumberFormatException ignore) {
        }
        return time;
    }

    public final void deleteLog(String filename) {
        // A missing file is ignored, since File.delete just returns false.
        new File(baseDir + filename).delete();
    }

    /**
     * 创建文件，出错时返回false
     */
    public static boolean createFile(String fileUrl) {
        File file = new File(fileUrl);
        boolean success = false;
        try {
            // createNewFile returns false instead of throwing when the file already exists, so
            // this still reports true; it fails when the parent directory is missing.
            file.createNewFile();
            success = true;
        } catch (IOException ignore) {
        }
        return success;
    }


    public final void ensureDir() {
        if (!fileExists(baseDir)) {
            File directory = new File(baseDir);
            // mkdirs also creates missing parents; its result is ignored, so later writes into a
            // missing directory fail silently.
            directory.mkdirs();
        }
    }

    /**
     * 获取文件中最新的mnt id，没有则返回-1
     */
    final int readMntId(String filename) {
        // Scans lines from the last one upward and returns the first whose mnt_id= value parses,
        // so mnt_id=3 followed by mnt_id=7 gives 7. Lines that start with mnt_id but do not parse
        // are skipped.
        String path = baseDir + filename;
        int lastNum = -1;
        String content = readFile(path, false);
        if (!TextUtils.isEmpty(content)) {
            String[] lines = content.split("\n");
            if (lines.length > 0) {
                for (int i = lines.length - 1; i >= 0; i--) {
                    String line = lines[i];
                    if (line.startsWith("mnt_id")) {
                        try {
                            String value = line.substring(7); // 跳过"mnt_id="
                            lastNum = Integer.parseInt(value);
                            break;
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
            }
        }
        return lastNum;
    }
}
