package com.ai.vshare.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.dorrorex.ShareConfig;

import java.io.File;

/**
 * Turns shared Uris into file paths and provides the app folder.
 */
public final class StorageUtil {

    /**
     * The file path behind a shared Uri: file:// gives its path, content:// the media store's data
     * column. Null when the Uri names no file on this device.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // Schemes compare ignoring case. A Uri with no scheme fails both checks and gives null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Asks only for the DATA column. A provider without it makes getColumnIndexOrThrow
                // throw, which is caught and gives null.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception ignored) {
            } finally {
                // Closes on every path, including the early return of the found path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The app's folder on the external storage, made if missing.
     */
    public static String getAppDir() {
        File dir = new File(ShareConfig.shareDir);
        if (!dir.exists()) {
            // Parent folders are made too; the path is returned either way.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
