package com.dorrorex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;

import java.io.File;

/**
 * Write access to a removable volume: either the volume is writable as a file, or the user
 * granted its storage tree (saved per volume path, the grant kept across restarts).
 */
public final class FileAccessUtil {
    private static final String PREFS = "ext_sdcard_access";

    /**
     * Stored under the volume path, which is the key isAccessible looks up.
     */
    public static void saveAccessUri(Activity activity, Intent data, String path) {
        if (data == null || data.getData() == null || path == null) {
            return;
        }
        Uri uri = data.getData();
        try {
            // Read and write are both persisted so the grant survives a restart.
            activity.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException e) {
            // Grants from this picker are persistable; an odd one is kept for this run only.
        }
        // Saved whether or not the grant was persisted. isAccessible accepts it only while a
        // matching persisted write grant exists.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(path, uri.toString()).apply();
    }

    public static boolean isAccessible(String path) {
        if (path == null) {
            return false;
        }
        // A volume writable as a file needs no saved grant.
        if (new File(path).canWrite()) {
            return true;
        }
        Context context = AppContextHolder.context;
        String uri = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(path, null);
        if (uri == null) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The persisted grant must match the saved URI string exactly and allow writing; a
            // read-only grant does not count.
            if (permission.isWritePermission() && uri.equals(permission.getUri().toString())) {
                return true;
            }
        }
        return false;
    }
}
