package com.ai.vshare.home.share.views;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The phone's shared storage for share-area tests. It lives under the user's home, because the
 * app's media queries skip paths holding /tmp/ or cache (Robolectric's default storage has both).
 */
public final class ShareTestStorage {
    public final File root;

    public ShareTestStorage() throws Exception {
        Path home = Paths.get(System.getProperty("user.home"));
        Path base = Files.createTempDirectory(Files.isWritable(home) ? home : Paths.get(System.getProperty("user.dir")), "vshare-storage");
        ShadowEnvironment.setExternalStorageDirectory(base);
        root = Environment.getExternalStorageDirectory();
    }

    public static File write(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** Adds a media row to MediaStore and writes its file where MediaStore puts it. */
    public static File addMedia(Uri collection, String folder, String name, int size, long duration) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
        values.put(MediaStore.MediaColumns.SIZE, (long) size);
        values.put(MediaStore.MediaColumns.DURATION, duration);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            return write(file.getParentFile(), file.getName(), size);
        }
    }

    public void delete() {
        delete(root);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
