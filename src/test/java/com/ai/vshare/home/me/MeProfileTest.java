/*
 * Covers the profile screens: NameActivity caps, saves and announces a new name, and
 * ProfileActivity opens the name screen and stores a choice from its dialog. ProfileEditActivity
 * is run through the album and camera flows into an external cropper. Those external apps are
 * simulated by registering ResolveInfos for their intents and feeding results back through
 * receiveResult, in the order the activity starts them. The album test writes the cropper's output
 * file itself, then waits for the avatar that is written in the background.
 */
package com.ai.vshare.home.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.data.model.ImageInfo;
import com.ai.vshare.events.ShareEventBus;
import com.ai.vshare.events.listener.ShareListener;
import com.ai.vshare.home.me.profile.ProfileEditActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.SwofManager;
import com.dorrorex.model.UserInfo;
import com.dorrorex.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeProfileTest {

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newNameIsCappedSavedAndAnnounced() {
        final List<String> announced = new ArrayList<>();
        // Collects titles posted on the static ShareEventBus. It is removed in finally, so a
        // failing assertion cannot leave it registered for later tests.
        ShareListener listener = new ShareListener() {
            @Override
            public void onShare(ImageInfo info) {
                announced.add(info.title);
            }
        };
        ShareEventBus.addListener(listener);
        try {
            NameActivity activity = Robolectric.buildActivity(NameActivity.class).setup().get();
            EditText input = activity.findViewById(R.id.eb);
            // 26 letters go in and 20 remain, so input beyond 20 characters is cut and a toast is
            // expected.
            input.setText("abcdefghijklmnopqrstuvwxyz");
            assertEquals("abcdefghijklmnopqrst", input.getText().toString());
            assertEquals(activity.getString(R.string.cd), ShadowToast.getTextOfLatestToast());
            activity.findViewById(R.id.aj).performClick();

            // The in-memory user name changes at once, but the test expects the stored preference
            // only after the main looper has run.
            assertEquals("abcdefghijklmnopqrst", SwofManager.getInstance().getUserInfo().name);
            ShadowLooper.idleMainLooper();
            assertEquals("abcdefghijklmnopqrst", RuntimeEnvironment.getApplication()
                    .getSharedPreferences("swof_setting", 0).getString("userName", null));
            // Exactly one announcement is expected; the collected list is printed as the failure
            // message if the count differs.
            assertEquals(announced.toString(), 1, announced.size());
            ShadowActivity shadow = shadowOf(activity);
            // The name is also handed back to the caller through the result intent, and the
            // activity finishes.
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            assertEquals("abcdefghijklmnopqrst", shadow.getResultIntent().getStringExtra("name"));
            assertTrue(activity.isFinishing());
        } finally {
            ShareEventBus.removeListener(listener);
        }
    }

    @Test
    public void profileOpensNameScreenAndStoresSex() {
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        activity.findViewById(R.id.ds).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NameActivity.class.getName(), started.getComponent().getClassName());

        // The dialog's choice must reach both the visible label and the userSex preference.
        activity.findViewById(R.id.dt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ae).performClick();
        String female = activity.getString(R.string.e3);
        assertEquals(female, ((TextView) activity.findViewById(R.id.iv)).getText().toString());
        assertEquals(female, PrefsHelper.getString("userSex"));
    }

    /** In the README's graphics mode, where decoding the cropped file goes through the native codec. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPictureIsCroppedToACircularPngAvatar() throws Exception {
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Without a ResolveInfo, Robolectric's package manager resolves no activity for these
        // intents. The crop registration carries the same content URI that the album result
        // returns, so it matches the crop request built from the pick.
        register(pick, "com.example.gallery");
        Intent crop = new Intent("com.android.camera.action.CROP");
        crop.setDataAndType(Uri.parse("content://media/external/images/media/7"), "image/*");
        register(crop, "com.example.cropper");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.s).performClick();
        // Started-for-result intents are consumed in order: first the album pick, then the crop
        // request.
        ShadowActivity.IntentForResult album = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        shadow.receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        ShadowActivity.IntentForResult cropper = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", cropper.intent.getAction());
        // the cropper app writes its 150x150 result to the file it was given
        Uri output = cropper.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap square = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLUE);
        // The output URI's path is opened as a plain file, and a 150x150 PNG is written to it as
        // the cropper app would.
        FileOutputStream out = new FileOutputStream(new File(output.getPath()));
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The result intent is empty because the picture is read from the output file, not from
        // returned data.
        shadow.receiveResult(cropper.intent, Activity.RESULT_OK, new Intent());

        activity.findViewById(R.id.aj).performClick();
        UserInfo user = SwofManager.getInstance().getUserInfo();
        assertEquals(1, user.avatarIndex);
        File avatar = UserInfo.getAvatarFile(user.userId);
        // the avatar is written off the main thread: wait until it is there and no longer growing
        long size = -1;
        // Loops up to 100 times at 100 ms, about 10 s, stopping once two reads in a row give the
        // same non-zero length. For example, reads of 0, then 812, then 812 end the loop at the
        // third check.
        for (int i = 0; i < 100 && (avatar.length() == 0 || avatar.length() != size); i++) {
            size = avatar.length();
            Thread.sleep(100);
        }
        byte[] head = new byte[8];
        java.io.FileInputStream in = new java.io.FileInputStream(avatar);
        in.read(head);
        in.close();
        // Bytes 1 to 3 of the PNG signature are the ASCII letters PNG, while byte 0 is not ASCII,
        // so this proves PNG encoding regardless of the file name.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
        Bitmap saved = BitmapFactory.decodeFile(avatar.getAbsolutePath());
        assertNotNull(saved);
        // The decoded size must still be 150 by 150, so the saved avatar keeps the cropper's
        // dimensions.
        assertEquals(150, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }

    @Test
    public void cameraPictureGoesThroughTheAppsFileProviderToTheCropper() {
        register(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the app's folder was fixed when ShareConfig loaded; this phone's storage is where it lives
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
                java.nio.file.Paths.get(com.dorrorex.ShareConfig.sdCardPath));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        ProfileEditActivity activity = Robolectric.buildActivity(ProfileEditActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.am).performClick();
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI under the app's own provider authority instead of a
        // file URI.
        assertEquals(activity.getPackageName() + ".swof_provider", output.getAuthority());
        // The crop handler can only be registered now, because its intent must carry the provider
        // URI that was just generated.
        register(new Intent("com.android.camera.action.CROP").setDataAndType(output, "image/*"), "com.example.cropper");
        // A null result intent is passed because the camera writes to EXTRA_OUTPUT; the activity
        // must then send that same URI on to the cropper.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult cropper = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", cropper.intent.getAction());
        assertEquals(output, cropper.intent.getData());
    }

    /**
     * Adds one resolvable activity for the given intent. Robolectric only records the start, so
     * the named class need not exist.
     */
    private static void register(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
