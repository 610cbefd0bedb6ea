/*
 * Stores log batches as timestamp-named ".wa" files in a directory under the app data directory,
 * reads them back for upload, and deletes uploaded ones. writeFile saves raw bytes to a new file.
 * loadFiles reads and decodes a given file list and splits it into stale and fresh contents by
 * age. It also remembers the fresh files in loadedFiles. As an UploadListener, a successful upload
 * deletes those remembered files and a failed one only forgets them, so loadFiles must run before
 * the upload whose outcome is reported.
 */
package com.ralleren.stat2;

import android.content.Context;

import com.ralleren.stat.ByteCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class LogFileStore implements HttpUploader.UploadListener{
    private String name = "RalleRenStatModel";
    
    /**
     * Decodes file contents in loadFiles; writeFile stores its input as given.
     */
    public ByteCodec config;
    /**
     * Milliseconds, compared with the current time minus the timestamp in the file name.
     */
    private long maxAge;
    /**
     * 122880 bytes of decoded content per loaded batch.
     */
    private static final int UPLOAD_QUOTA = 120 * 1024;

    public String dir;
    /**
     * Fresh files from the latest loadFiles; cleared on each load and after either upload outcome.
     */
    private List<File> loadedFiles;

    public LogFileStore(Context context, String name, long timeRange, ByteCodec config) {
        this.name = StatUtils.combine(this.name, name);
        this.config = config;
        this.maxAge = timeRange;
        // The raw name argument forms the path, e.g. name "ev" gives dataDir + "/ev/"; the
        // combined name field is not used here.
        this.dir = context.getApplicationInfo().dataDir + File.separator + name + File.separator;
        this.loadedFiles = new ArrayList<>();
    }

    public final LogFileStore.FileBatch loadFiles(File[] files) {
        LogFileStore.FileBatch result = new LogFileStore.FileBatch((byte)0);

        this.loadedFiles.clear();
        if (files != null && files.length != 0) {
            for (File f : files) {
                // The quota is checked before each file, so a batch can overshoot by one file: at
                // 120000 bytes a 5000-byte file still loads (125000), then the loop stops.
                if (isOverLimit(result.totalBytes)) {
                    break;
                }

                if (!f.isDirectory()) {
                    byte[] content = new byte[(int)f.length()];
                    // Names that parseFileTime marks -2 are not read from disk; readFile may
                    // return null, which counts as empty below.
                    if (!f.isDirectory() && parseFileTime(f.getName()) != -2L) {
                        content = LogFileStore.readFile(f);
                    }

                    if (content == null || content.length == 0) {
                        ++result.emptyCount;
                    } else {
                        content = this.config.decode(content);
                        if (content != null && content.length != 0) {
                            // files older than maxAge are reported separately from the ones to upload
                            if (System.currentTimeMillis() - parseFileTime(f.getName()) > maxAge) {
                                // A non-digit name gives -1, making its age the current time plus
                                // one, so it is stale unless maxAge exceeds that; stale files are
                                // never added to loadedFiles and are not deleted by onUploaded.
                                result.staleFiles.add(f);
                                result.staleContents.add(new String(content));
                            } else {
                                result.totalBytes += content.length;
                                result.freshContents.add(new String(content));
                                this.loadedFiles.add(f);
                            }
                        } else {
                            // Empty input counts in emptyCount, while content that decodes to
                            // nothing counts in invalidCount.
                            ++result.invalidCount;
                        }
                    }
                }
            }
        }

        return result;
    }

    // Returns the timestamp in the file name, -1 if it does not start with a digit, -2 if unparsable.
    private static long parseFileTime(String name) {
        long epoch = -2L;

        try {
            // Only the text before the first dot counts: "1234.wa" gives 1234, while "12ab.wa"
            // starts with a digit, fails parseLong and stays -2.
            String[] segments = name.split("\\.");
            if (segments.length == 0) {
                if (StatDebug.enabled) {
                    new StringBuilder().append(name).append(" name invalid");
                }
            } else if (Character.isDigit(segments[0].charAt(0))) {
                epoch = Long.parseLong(segments[0]);
            } else {
                epoch = -1L;
            }
        } catch (NumberFormatException e) {
        }

        return epoch;
    }

    /**
     * Strictly greater, so exactly 122880 bytes is still within quota.
     */
    public static boolean isOverLimit(int size) {
        return size > UPLOAD_QUOTA;
    }

    /**
     * One read of the file's length: a full read returns the buffer and a short one returns null,
     * while an exception returns the buffer allocated up front.
     */
    private static byte[] readFile(File file) {
        byte[] buf = new byte[(int)file.length()];
        FileInputStream is = null;
        BufferedInputStream br = null;

        byte[] result;
        try {
            is = new FileInputStream(file);
            br = new BufferedInputStream(is);
            int bytesRead = br.read(buf, 0, buf.length);
            if (bytesRead >= buf.length) {
                return buf;
            }

            result = null;
        } catch (Exception e) {
            return buf;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }

        }

        return result;
    }

    /**
     * Returns true only after the bytes are written; directory failure, a repeated name clash or a
     * failed create throw RuntimeException with a short code, and write errors propagate as
     * IOException.
     */
    public final boolean writeFile(byte[] content) throws IOException {
        FileOutputStream outputStream = null;
        BufferedOutputStream out = null;
        boolean result = false;
        File directory = new File(this.dir);
        if (!directory.exists() && !directory.mkdir()) {
            throw new RuntimeException("mdl_sd_err");
        } else {
            long currentTime = System.currentTimeMillis();
            File storage = new File(this.dir, String.valueOf(currentTime) + ".wa");
            if (storage.exists()) {
                // One retry with a random 0 to 999 ms offset; a second clash throws.
                currentTime += (long)(new Random()).nextInt(1000);
                storage = new File(this.dir, String.valueOf(currentTime) + ".wa");
                if (storage.exists()) {
                    throw new RuntimeException("mdl_f_exist");
                }
            }

            if (storage.createNewFile()) {
                try {
                    outputStream = new FileOutputStream(storage);
                    out = new BufferedOutputStream(outputStream);
                    out.write(content);
                    result = true;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }

                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception e) {
                    }
                }

                return result;
            } else {
                throw new RuntimeException("mdl_cf_fail");
            }
        }
    }

    @Override
    public final void onUploaded(int retryCount, int payloadLength, boolean isBatchEnd) {
        StatUtils.deleteFiles(this.loadedFiles);
        this.loadedFiles.clear();
    }

    @Override
    public final void onUploadError(int responseCode, String errorMessage, boolean isBatchEnd) {
        this.loadedFiles.clear();
    }

    /**
     * Results of one loadFiles call; staleFiles and staleContents line up by index, while
     * freshContents pairs with loadedFiles.
     */
    public final class FileBatch {
        public int emptyCount;
        public int invalidCount;
        public int totalBytes;
        public List<File> staleFiles;
        public List<String> staleContents;
        public List<String> freshContents;

        private FileBatch() {
            this.emptyCount = 0;
            this.invalidCount = 0;
            this.totalBytes = 0;
            this.staleFiles = new ArrayList();
            this.staleContents = new ArrayList();
            this.freshContents = new ArrayList();
        }

        /**
         * The byte argument only selects this constructor, which loadFiles calls with 0.
         */
        FileBatch(byte ignored) {
            this();
        }
    }

    public interface UploadCallback {
        void onBatchLoaded(List<String> staleFiles, int freshCount, int invalids, List<String> freshTasks, boolean isOverQuota);
    }
}
