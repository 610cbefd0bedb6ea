/*
 * Lets PermissionRegistry hand the permission activity and its request results to waiting helpers.
 */
package com.ai.vshare.permission;

import android.app.Activity;

interface PermissionListener {

    void requestPending(Activity activity);

    void onRequestPermissionsResult(int requestCode, int[] grantResults);

}
