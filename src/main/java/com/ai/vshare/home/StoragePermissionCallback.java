/*
 * Receives the result of the storage permission request that HomeActivity.onCreate makes on API 23
 * and above. Granting does nothing further; denial shows a short toast.
 */
package com.ai.vshare.home;

import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.permission.PermissionHelper;

final class StoragePermissionCallback implements PermissionHelper.PermissionCallback {
    final HomeActivity activity;

    StoragePermissionCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
    }

    @Override
    public final void onDenied() {
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity.getApplicationContext(), R.string.hw, 0).show();
    }
}
