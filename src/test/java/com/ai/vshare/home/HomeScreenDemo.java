package com.ai.vshare.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.me.CertEntryActivity;
import com.ai.vshare.permission.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test suite): starts the app as the launcher does, goes
 * through the first-run terms and the storage request, prints the texts each screen shows and saves
 * PNG screenshots in target/ (or in the folder named by -Dshots.dir / $SHOTS_DIR).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class HomeScreenDemo {

    @Test
    public void startTheApp() throws Exception {
        // No "firstIn" marker is set, so the launched HomeActivity takes the first-run path.
        Intent launch = StartHomeActivityTest.launcherIntent();
        System.out.println("launcher intent: " + launch);
        Activity first = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        Intent terms = shadowOf(first).getNextStartedActivity();
        System.out.println("first run: HomeActivity hands over to " + terms.getComponent().getShortClassName());

        CertEntryActivity entry = Robolectric.buildActivity(CertEntryActivity.class, terms).setup().get();
        show("terms screen", entry, "start-terms.png");
        // Agreeing to the terms (view af) moves on to the storage request.
        entry.findViewById(R.id.af).performClick();

        Intent ask = shadowOf(entry).getNextStartedActivity();
        System.out.println("agree: storage is asked through " + ask.getComponent().getShortClassName() + " (granted)");
        // Granted before PermissionActivity starts, so its check finds both permissions held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // Two results of 0, PERMISSION_GRANTED, one for each storage permission.
        permission.onRequestPermissionsResult(shadowOf(permission).getLastRequestedPermission().requestCode,
                new String[0], new int[]{0, 0});

        // Started intents are queued app-wide, so this reads the one launched after the grant,
        // whichever activity started it.
        Intent homeIntent = shadowOf(entry).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        show("home screen, share tab", home, "start-home.png");
        LinearLayout tabs = (LinearLayout) home.findViewById(R.id.ch);
        // Child 0 is the history tab and child 2 the me tab. The share tab, child 1, is the
        // default.
        tabs.getChildAt(0).performClick();
        show("home screen, history tab", home, "start-home-history.png");
        tabs.getChildAt(2).performClick();
        show("home screen, me tab", home, "start-home-me.png");
    }

    private static void show(String what, Activity activity, String png) throws Exception {
        // Pages load on worker threads and post their results to the main thread.
        for (int i = 0; i < 10; i++) {
            // Ten rounds of 100 ms give loaders about a second to post before the screen is read.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + what + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        // 360 x 640 px matches the w360dp-h640dp-mdpi config. At mdpi, 1 dp is 1 px.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // -Dshots.dir wins over $SHOTS_DIR. With neither set, screenshots go to target/ under
        // basedir, or the working folder.
        String dir = System.getProperty("shots.dir", System.getenv("SHOTS_DIR"));
        if (dir == null) {
            dir = System.getProperty("basedir", ".") + "/target";
        }
        File file = new File(dir, png);
        // The folder may not exist yet on a clean checkout.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty file means the bitmap was not written.
        assertTrue(file.length() > 0);
        System.out.println("   screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too. Empty labels are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            System.out.println("   button: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
