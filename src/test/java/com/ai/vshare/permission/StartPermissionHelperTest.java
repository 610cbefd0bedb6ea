/*
 * Checks that PermissionHelper, given the application context and a missing storage permission,
 * starts PermissionActivity and relays its denied result to the callback. It also checks that an
 * already granted permission calls back without starting anything. Each test records callback
 * calls into one string, so a single assertion shows both which calls happened and how many.
 */
package com.ai.vshare.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartPermissionHelperTest {

    /** Requests left open by earlier tests in this JVM would take PermissionActivity's one request slot. */
    @Before
    public void forgetOpenRequests() throws Exception {
        // Reaches PermissionRegistry's private static list by reflection and empties it; because
        // the list is static, it lives on from test to test inside one Robolectric JVM.
        java.lang.reflect.Field listeners = PermissionRegistry.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
    }
    /**
     * Each callback appends one tagged entry, so a double call would show as "denied;denied;"
     * instead of passing unnoticed.
     */
    private final StringBuilder calls = new StringBuilder();

    private final PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted() {
            calls.append("granted;");
        }

        @Override
        public void onDenied() {
            calls.append("denied;");
        }
    };

    /**
     * Requests through the application, then returns the next activity the shadow application
     * recorded as started, or null when the helper started none.
     */
    private Intent request() {
        Application app = RuntimeEnvironment.getApplication();
        PermissionHelper.with(app).request(callback, Manifest.permission.READ_EXTERNAL_STORAGE);
        return shadowOf(app).getNextStartedActivity();
    }

    /** A missing permission is asked through PermissionActivity, whose result reaches the callback. */
    @Test
    public void asksThroughPermissionActivity() {
        Intent intent = request();
        assertNotNull(intent);
        assertEquals(PermissionActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, and that is when the activity issues its
        // permission request; the request code is read back from that request so the result below
        // matches it.
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        PermissionActivity activity = controller.get();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denied result must reach the callback exactly once and must make the activity finish
        // itself.
        assertEquals("denied;", calls.toString());
        assertTrue(activity.isFinishing());
    }

    /** A granted permission calls back at once, with no screen. */
    @Test
    public void grantedPermissionCallsBackAtOnce() {
        // With the permission granted beforehand, request() must return null because no activity
        // was started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(null, request());
        assertEquals("granted;", calls.toString());
    }
}
