package com.ai.vshare.home.share.views;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.ai.vshare.home.me.filemanager.FileManager;
import com.pp.fcscanner.ScannerBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The phone's shared storage for share-area tests. It lives under the user's home, because the
 * app's media queries skip paths holding /tmp/ or cache (Robolectric's default storage has both).
 * Its static helpers (files, media scanner) serve tests of other areas too.
 */
public final class ShareTestStorage {
    /**
     * Created fresh for each instance, so tests never see each other's files.
     */
    public final File root;

    public ShareTestStorage() throws Exception {
        Path home = Paths.get(System.getProperty("user.home"));
        // Falls back to the working directory when the home directory is not writable. The
        // directory gets a unique name under the "vshare-storage" prefix.
        Path base = Files.createTempDirectory(Files.isWritable(home) ? home : Paths.get(System.getProperty("user.dir")), "vshare-storage");
        ShadowEnvironment.setExternalStorageDirectory(base);
        // Read back through Environment, so root is the same path the app code gets from the
        // shadowed storage.
        root = Environment.getExternalStorageDirectory();
    }

    public static File write(File dir, String name, int size) throws IOException {
        return write(new File(dir, name), size);
    }

    /** Writes a file of size zero bytes, making its folders. */
    public static File write(File file, int size) throws IOException {
        // Makes any missing folders; folders that already exist are left as they are.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is all zero bytes and only the length matters. A size of 0 gives an
            // empty file.
            out.write(new byte[size]);
        }
        return file;
    }

    /** Gives FileManager a media scanner over root, built as HomeActivity builds it. */
    public static void useMediaScanner(File root) {
        FileManager manager = FileManager.getInstance();
        ScannerBuilder builder = new ScannerBuilder().setCallback(manager.appScanCallback)
                .setRootDir(root.getAbsolutePath()).setMaxDepth(4).addSuffix(".apk");
        for (String s : manager.audioSuffixes) builder.addSuffix(s);
        for (String s : manager.imageSuffixes) builder.addSuffix(s);
        for (String s : manager.videoSuffixes) builder.addSuffix(s);
        manager.mediaScanner = builder.build();
    }

    /** Adds a media row to MediaStore and writes its file where MediaStore puts it. */
    public static File addMedia(Uri collection, String folder, String name, int size, long duration) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // MediaStore relative paths end with "/", so "Music" is stored as "Music/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        values.put(MediaStore.MediaColumns.SIZE, (long) size);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        // The DATA column holds the absolute path MediaStore chose, so the file goes where the row
        // points rather than to a path worked out here.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            return write(file, size);
        }
    }

    public void delete() {
        deleteTree(root);
    }

    /** Deletes f and everything under it. */
    public static void deleteTree(File f) {
        // listFiles gives null for a plain file, so leaves skip straight to the delete.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        // Children are removed first because File.delete fails on a directory that is not empty.
        f.delete();
    }
}
