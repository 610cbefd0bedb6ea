/*
 * Walks the first-run consent screen. Agreeing, either directly or through the terms screen,
 * stores the first-run value and starts PermissionActivity. A granted storage request then opens
 * the home screen and finishes the entry activity. Results that Robolectric does not route between
 * separately built activities are delivered by hand.
 */
package com.ai.vshare.home.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.ai.vshare.R;
import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.permission.PermissionActivity;
import com.ai.vshare.permission.PermissionRegistry;
import com.ai.vshare.util.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartCertEntryActivityTest {

    /** Requests left open by earlier tests in this JVM would take PermissionActivity's one request slot. */
    @Before
    public void forgetOpenRequests() throws Exception {
        java.lang.reflect.Field listeners = PermissionRegistry.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
    }

    /** Agreeing ends the first run and asks for storage; once granted, the home screen opens. */
    @Test
    public void agreeAsksStorageThenOpensHome() {
        CertEntryActivity entry = Robolectric.buildActivity(CertEntryActivity.class).setup().get();
        entry.findViewById(R.id.af).performClick();
        assertEquals("hasIntalled", PrefsHelper.getString("firstIn"));
        // The permission screen is started through the application, so its intent is read from the
        // application's shadow and not the entry activity's.
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Permissions are granted before the activity is built from the same intent, so its
        // request can succeed.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        int code = shadowOf(permission).getLastRequestedPermission().requestCode;
        // The request code is taken from the last request so the result matches it; each 0 equals
        // PackageManager.PERMISSION_GRANTED.
        permission.onRequestPermissionsResult(code, new String[0], new int[]{0, 0});
        // Home is started from the entry activity, so the grant result has to reach back to it.
        assertEquals(HomeActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    /** The terms links open CertActivity; agreeing there continues as the agree button does. */
    @Test
    public void termsScreenAgreeContinues() {
        CertEntryActivity entry = Robolectric.buildActivity(CertEntryActivity.class).setup().get();
        entry.findViewById(R.id.ad).performClick();
        Intent terms = shadowOf(entry).getNextStartedActivity();
        assertEquals(CertActivity.class.getName(), terms.getComponent().getClassName());

        CertActivity cert = Robolectric.buildActivity(CertActivity.class, terms).setup().get();
        cert.findViewById(R.id.aa).performClick();
        // The terms screen returns result code 1, not RESULT_OK, which is -1.
        assertEquals(1, shadowOf(cert).getResultCode());
        assertEquals("hasIntalled", PrefsHelper.getString("firstIn"));
        // Robolectric does not pass the terms screen's result to the entry activity, so code 1 is
        // delivered by hand; the entry activity then continues as it does after the agree button.
        shadowOf(entry).receiveResult(terms, 1, null);
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
