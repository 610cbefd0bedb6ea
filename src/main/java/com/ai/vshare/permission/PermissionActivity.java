package com.ai.vshare.permission;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * 使用FLAG_ACTIVITY_NEW_TASK启动Activity，用于请求权限。
 */

public class PermissionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window ignores touches, so input passes through while it only hosts the system
        // permission dialog.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        PermissionRegistry.dispatchActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PermissionRegistry.notifyDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every registered listener receives the result and filters by its own request code.
        PermissionRegistry.dispatchResult(requestCode, grantResults);

        // An empty result is a cancelled request, for instance one made while another dialog is
        // still open; the activity stays while a request still waits for its dialog.
        if (grantResults.length == 0 && PermissionRegistry.hasListeners()) {
            return;
        }

        // One result ends this activity. A new request starts a new instance.
        finish();
    }
}
