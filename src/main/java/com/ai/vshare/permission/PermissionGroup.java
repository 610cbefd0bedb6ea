/*
 * Groups the runtime permissions that are asked for together: storage read and write as one set,
 * and camera alone.
 */
package com.ai.vshare.permission;

import android.Manifest;

/**
 * Permission sets handed to PermissionHelper.request.
 */
public final class PermissionGroup {
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CAMERA = {Manifest.permission.CAMERA};
}
