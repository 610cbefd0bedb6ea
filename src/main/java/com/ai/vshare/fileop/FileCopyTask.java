/*
 * Runs as a Runnable on a worker: it checks the target folder, copies each path into it under a
 * free name (folders recursively), then posts one success or failure to the callback. The first
 * IOException ends the loop and reports failure, and whatever was copied before it stays.
 */
package com.ai.vshare.fileop;

import com.ai.vshare.listener.CopyCallback;
import com.dorrorex.image.ThreadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies files and folders into a target folder. A name already taken there gets " (n)" before
 * its extension. The callback runs on the main thread.
 */
public class FileCopyTask implements Runnable {
    private final List<String> paths;
    private final String targetDir;
    private final CopyCallback callback;

    public FileCopyTask(List<String> paths, String targetDir, CopyCallback callback) {
        // The paths go into a list of their own, so changes to the caller's list after
        // construction do not affect the run.
        this.paths = new ArrayList<>(paths);
        this.targetDir = targetDir;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean ok = targetDir != null && new File(targetDir).isDirectory();
        if (ok) {
            try {
                for (String path : paths) {
                    File source = new File(path);
                    // freeName is asked once per source, so two sources with the same name land
                    // side by side, the second under " (1)".
                    copy(source, freeName(new File(targetDir), source.getName()));
                }
            } catch (IOException e) {
                ok = false;
            }
        }
        final boolean success = ok;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (success) {
                    callback.onCopySuccess();
                } else {
                    callback.onCopyFailed();
                }
            }
        });
    }

    static File freeName(File dir, String name) {
        File target = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".nomedia" becomes ".nomedia (1)". "a.txt"
        // goes to "a (1).txt" and then "a (2).txt", and "x.tar.gz" goes to "x.tar (1).gz".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; target.exists(); n++) {
            target = new File(dir, base + " (" + n + ")" + ext);
        }
        return target;
    }

    private static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            // mkdirs returns false when the folder already exists, so a folder copy never merges
            // into an existing folder. The top-level target is made free by freeName.
            if (!target.mkdirs()) {
                throw new IOException("cannot create " + target);
            }
            File[] children = source.listFiles();
            // listFiles gives null for an unreadable folder, and that folder is then copied empty.
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(target, child.getName()));
                }
            }
            return;
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                // read returns -1 at the end of the file, and until then the loop copies in chunks
                // of up to 64 KB.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
