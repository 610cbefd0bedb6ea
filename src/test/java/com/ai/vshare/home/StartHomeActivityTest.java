package com.ai.vshare.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.home.contact.ui.ContactListFragment;
import com.ai.vshare.home.me.CertEntryActivity;
import com.ai.vshare.home.me.MeFragment;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.home.share.views.ShareHomeFragment;
import com.ai.vshare.permission.PermissionActivity;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.PrefsHelper;
import com.android.installreferrer.api.ReferrerDetails;
import com.dorrorex.SwofManager;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.wifi.HotspotManager;
import com.sdkconfig.SdkConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartHomeActivityTest {

    /** What the launcher starts: the manifest's MAIN/LAUNCHER activity. */
    static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private HomeActivity startHome(boolean storageGranted) {
        // Without this marker, HomeActivity goes to the terms screen (see
        // firstRunOpensTermsScreen).
        PrefsHelper.putString("firstIn", "hasIntalled");
        if (storageGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Built from the launcher's intent, so the manifest's entry point is what is tested.
        return Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup().get();
    }

    @Before
    public void setUp() {
        // The hotspot manager of an earlier test is bound to that test's application.
        SwofManager.getInstance().transport = null;
    }

    @After
    public void tearDown() {
        // OverlayTips is static, so an overlay left showing would leak into the next test.
        OverlayTips.dismiss();
        // backWhileConnectedShowsExitDialog sets this shared flag. It is reset so back leaves in
        // other tests.
        SwofManager.getInstance().isConnected = false;
    }

    /** First run: the launcher's HomeActivity builds the share config, then hands over to the terms screen. */
    @Test
    public void firstRunOpensTermsScreen() {
        assertEquals(HomeActivity.class.getName(), launcherIntent().getComponent().getClassName());
        // No "firstIn" marker is set here, so this is the first run.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcherIntent()).setup().get();
        assertEquals(CertEntryActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Home finishes itself, so back from the terms screen does not return to it.
        assertTrue(home.isFinishing());
        assertEquals("googleplay", SwofManager.getInstance().getConfig().store);
        assertEquals(home.getResources().getColor(R.color.b7), SwofManager.getInstance().getConfig().themeColor);
    }

    /** onCreate sets up the hotspot manager, the two file scanners and the locale and tab-switch receivers. */
    @Test
    public void onCreateSetsUpSharing() {
        HomeActivity home = startHome(true);
        assertTrue(SwofManager.getInstance().transport instanceof HotspotManager);
        assertNotNull(FileManager.getInstance().mediaScanner);
        assertNotNull(FileManager.getInstance().apkScanner);

        // The language name is read from AppConfig when the locale broadcast arrives.
        AppConfig.appLanguage = "Bahasa Indonesia";
        home.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("action_switch_tab"));
        // Both broadcasts are delivered through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Both sides go through Locale, so the JDK's own mapping of the Indonesian code applies to
        // each.
        assertEquals(new java.util.Locale("in").getLanguage(),
                home.getApplicationContext().getResources().getConfiguration().locale.getLanguage());
        // The tab-switch broadcast is kept for later, not acted on at once.
        assertTrue(home.pendingExtras.containsKey("action_switch_tab"));
    }

    /** Three tabs; the share tab comes first, and each tab shows its own page and title. */
    @Test
    public void tabsShowTheirOwnPages() {
        HomeActivity home = startHome(true);
        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.ch);
        TextView title = (TextView) home.findViewById(R.id.iy);
        FragmentManager fm = home.getSupportFragmentManager();
        assertEquals(3, tabs.getChildCount());
        assertTrue(fm.findFragmentByTag("fragment_tab_1") instanceof ShareHomeFragment);

        tabs.getChildAt(0).performClick();
        // Tab switches are fragment transactions that commit on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentByTag("fragment_tab_0") instanceof ContactListFragment);
        // Switching hides the previous page rather than removing it, so it keeps its state.
        assertTrue(fm.findFragmentByTag("fragment_tab_1").isHidden());
        assertEquals(home.getString(R.string.gm), title.getText().toString());

        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentByTag("fragment_tab_2") instanceof MeFragment);
        assertTrue(fm.findFragmentByTag("fragment_tab_0").isHidden());
        assertEquals(home.getString(R.string.bv), title.getText().toString());

        tabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fm.findFragmentByTag("fragment_tab_1").isHidden());
        assertEquals(home.getString(R.string.ax), title.getText().toString());
    }

    /** The share page's send button shows its icon and word; a tap without a peer opens the connect page. */
    @Test
    public void sendButtonOpensTheConnectPage() {
        HomeActivity home = startHome(true);
        View send = home.findViewById(R.id.gc);
        assertNotNull(((ImageView) send.findViewById(R.id.gj)).getDrawable());
        assertEquals(home.getString(R.string.share_send), ((TextView) send.findViewById(R.id.gk)).getText().toString());
        // No peer is linked, so send opens the connect page instead of sending.
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The connect page is added under its class's simple name.
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(HotspotConnectFragment.class.getSimpleName()));
    }

    /** Without storage access the home screen asks for it through PermissionActivity. */
    @Test
    public void asksForStorage() {
        HomeActivity home = startHome(false);
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Home stays open under the permission screen.
        assertFalse(home.isFinishing());
    }

    /** Back: the first press only warns, the second one leaves. */
    @Test
    public void doubleBackToExit() {
        HomeActivity home = startHome(true);
        home.onBackPressed();
        // The first press shows the exit hint (string ej) and stays.
        assertEquals(home.getString(R.string.ej), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Back with files selected clears the selection and brings the tabs back, without leaving. */
    @Test
    public void backClearsSelection() {
        HomeActivity home = startHome(true);
        TransportFileBean file = new TransportFileBean();
        file.filePath = "/sdcard/notes.txt";
        file.fileName = "notes.txt";
        file.fileSize = 10;
        LinkedTaskManager.getInstance().addFile(file);
        // Once a file is picked, the selection bar (a9) takes the place of the tab row (ch).
        assertEquals(View.VISIBLE, home.findViewById(R.id.a9).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.ch).getVisibility());
        home.onBackPressed();
        assertEquals(0, LinkedTaskManager.getInstance().pendingFiles.size());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ch).getVisibility());
        assertFalse(home.isFinishing());
    }

    /** Back while linked to a phone asks to disconnect instead of leaving. */
    @Test
    public void backWhileConnectedShowsExitDialog() {
        HomeActivity home = startHome(true);
        SwofManager.getInstance().isConnected = true;
        home.onBackPressed();
        assertTrue(OverlayTips.isShowing);
        // Type 0 is the overlay that back opens while linked.
        assertEquals(0, OverlayTips.getType());
        assertFalse(home.isFinishing());
        // Button ae dismisses the overlay. Home still stays open.
        home.findViewById(R.id.ae).performClick();
        assertFalse(OverlayTips.isShowing);
    }

    /** The Play install referrer's utm_* pairs go into the share config; malformed pairs are skipped. */
    @Test
    public void installReferrerFillsUtmParameters() {
        Bundle referrer = new Bundle();
        // "junk" has no '=' and is skipped. utm_term is absent, so it ends up empty.
        referrer.putString("install_referrer", "utm_source=google-play&utm_medium=organic&utm_campaign=spring&junk");
        // Read before the call. The same config object is filled in place.
        SdkConfig config = SwofManager.getInstance().getConfig();
        HomeActivity.applyInstallReferrer(new ReferrerDetails(referrer));
        assertEquals("google-play", config.utmSource);
        assertEquals("organic", config.utmMedium);
        assertEquals("spring", config.utmCampaign);
        // A missing pair leaves "", not null.
        assertEquals("", config.utmTerm);
    }
}
