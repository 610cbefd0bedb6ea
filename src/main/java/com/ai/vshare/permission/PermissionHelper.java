/*
 * Requests runtime permissions for a caller that may not be an activity. request() drops the
 * permissions that are already granted. If any remain, it registers this helper with
 * PermissionRegistry and starts PermissionActivity as a new task. That activity's creation and its
 * dialog result come back through the registry to requestPending() and
 * onRequestPermissionsResult(). The helper unregisters itself when its result arrives or when
 * nothing is pending, and reports the outcome through PermissionCallback.
 */
package com.ai.vshare.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Random;

public final class PermissionHelper
        implements PermissionListener {

    public interface PermissionCallback {

        void onGranted();

        void onDenied();
    }

    private Context context;

    /**
     * A random value from 0 to Integer.MAX_VALUE - 1. It lets each helper pick out its own result
     * from the results the registry sends to every listener.
     */
    private int requestCode = 0;

    private PermissionCallback callback;

    /**
     * Rebuilt on every request() call; requestPending() asks for exactly these permissions.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<>();

    private PermissionHelper(Context context) {
        this.context = context.getApplicationContext();
        this.requestCode = new Random().nextInt(Integer.MAX_VALUE);
    }

    public static PermissionHelper with(Context context) {
        return new PermissionHelper(context);
    }

    public final void request(PermissionCallback callback, String... permissions) {
        this.callback = callback;

        // Collect the permissions that are not granted yet
        pendingPermissions.clear();
        for (String permission : permissions) {
            Context appContext = this.context;
            // Below API 23 permissions are granted at install and count as granted here.
            boolean granted = Build.VERSION.SDK_INT < 23
                    || android.support.v4.content.ContextCompat.checkSelfPermission(appContext.getApplicationContext(),
                    permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                pendingPermissions.add(permission);
            }
        }

        // With nothing pending the callback fires at once and no activity starts; e.g. request(cb,
        // CAMERA) with CAMERA already granted calls onGranted directly.
        if (pendingPermissions.size() > 0) {
            PermissionRegistry.register(this);

            Intent startIntent = new Intent(context, PermissionActivity.class);
            // The helper holds only the application context, and that context can start an
            // activity only as a new task.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        } else {
            if (this.callback != null) {
                this.callback.onGranted();
            }
        }
    }

    @Override
    public final void requestPending(Activity activity) {
        if (this.pendingPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    this.pendingPermissions.toArray(new String[0]), requestCode);
        } else {
            // Nothing is left to ask for, so the helper leaves the registry without calling back.
            PermissionRegistry.unregister(this);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == this.requestCode) {
            PermissionRegistry.unregister(this);

            // An empty grantResults from a cancelled request leaves allGranted true but fails the
            // length check below, so neither callback runs. Results {GRANTED, DENIED} give
            // onDenied.
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                if (callback != null) {
                    callback.onDenied();
                }
            } else if (grantResults.length > 0 && callback != null) {
                callback.onGranted();
            }
        }
    }
}
