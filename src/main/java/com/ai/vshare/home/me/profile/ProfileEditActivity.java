/*
 * Lets the user change the display name and avatar of the profile held by SwofManager. onCreate
 * loads that profile and shows either its saved avatar file or a letter avatar. onClick toggles
 * the name between a read-only TextView and an EditText, and starts album, camera or crop
 * activities through launchIntent. onActivityResult chains a camera or album result into startCrop
 * and, once the crop file comes back, masks it into a circle kept in croppedBitmap. Save applies
 * the new name and avatar to the shared profile, persists and publishes it, then finishes;
 * afterTextChanged and onItemClick decide whether the save button is visible.
 */
package com.ai.vshare.home.me.profile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.concurrent.ThreadPools;
import com.ai.vshare.data.model.ImageInfo;
import com.ai.vshare.events.ShareEventBus;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.util.StorageUtil;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.database.UserPreferences;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.IoUtils;
import com.dorrorex.SwofManager;
import com.dorrorex.ShareEventDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements TextWatcher so edits in nameEdit reach afterTextChanged, and OnItemClickListener so a
 * preset icon choice reaches onItemClick; onClick handles the clicks registered in onCreate.
 */
public class ProfileEditActivity extends BaseStatActivity implements TextWatcher, AdapterView.OnItemClickListener {

    private View            hintView;
    private View            editTrigger;
    private TextView        saveButton;
    private EditText        nameEdit;
    private TextView        nameView;
    private ImageView       avatarView;

    /**
     * The UserInfo returned by SwofManager in onCreate; save mutates this object directly and then
     * persists and publishes it.
     */
    UserInfo                profile;
    /**
     * Baseline that afterTextChanged compares typed text against; save replaces it with the new
     * name, so later edits are compared with the saved value.
     */
    private String          originalName;
    /**
     * Set to "tp_cam", "tp_alb" or "ty_res" by the pick paths and sent only as the "icontype"
     * stats extra on save; it stays null if no avatar was chosen.
     */
    private String          avatarSource;

    private InputMethodManager inputMethodManager;

    private View            clearButton;
    private View            editButton;

    /**
     * These three codes are constant variables, so onActivityResult can use them as switch case
     * labels; their distinct values route each result to its handler.
     */
    private final int       requestCamera = 1;

    private final int       requestAlbum = 2;

    private final int       requestCrop = 3;

    /**
     * Compared with the clicked position in onItemClick to decide whether picking that icon counts
     * as a change.
     */
    private int defaultIconIndex = -1;

    /**
     * -1 means no preset icon was picked; onItemClick sets it to the list position, and save
     * stores it as avatarIndex 2 + index and logs it as "res_s_p".
     */
    private int selectedIconIndex = -1;


    /**
     * Circular bitmap from the last successful crop. onItemClick clears it, so a later preset
     * choice overrides a photo; when non-null at save it takes precedence over selectedIconIndex.
     */
    private Bitmap croppedBitmap;

    /**
     * Uri of capture_tmp.jpg given to the camera as EXTRA_OUTPUT; onActivityResult passes it on to
     * startCrop.
     */
    Uri cameraUri;
    /**
     * Where the crop activity is asked to write; the result is read back through getCropFile
     * rather than through this field.
     */
    private Uri cropUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a);

        avatarView = (ImageView) findViewById(R.id.a6);
        nameView = (TextView) findViewById(R.id.jt);
        nameEdit = (EditText) findViewById(R.id.ed);
        // Registered before setText, so the initial setText below also runs afterTextChanged;
        // because that text equals originalName, the save button is hidden at start.
        nameEdit.addTextChangedListener(this);
        findViewById(R.id.am).setOnClickListener(this);
        findViewById(R.id.s).setOnClickListener(this);
        editButton = findViewById(R.id.eg);
        editButton.setOnClickListener(this);
        hintView = findViewById(R.id.bu);
        clearButton = findViewById(R.id.ef);
        clearButton.setOnClickListener(this);
        findViewById(R.id.j7).setOnClickListener(this);
        editTrigger = findViewById(R.id.ec);
        saveButton = (TextView) findViewById(R.id.aj);
        saveButton.setOnClickListener(this);

        // The profile is dereferenced right away, so this screen requires SwofManager to already
        // hold a UserInfo.
        profile = SwofManager.getInstance().getUserInfo();
        originalName = profile.name;
        nameView.setText(originalName);
        nameEdit.setText(originalName);

        // The avatar file is keyed by userId; its existence decides between showing the custom
        // image and a generated letter avatar.
        File avatarFile = UserInfo.getAvatarFile(profile.userId);
        if (avatarFile.exists()) {
            avatarView.setImageURI(Uri.fromFile(avatarFile));
        } else {
            // show default icon
            avatarView.setImageDrawable(UiHelper.getLetterAvatar("PE", profile.name, AppContextHolder.context));
        }

        // Kept for the show and hide keyboard calls in onClick.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the views registered in onCreate; ids with no case are ignored.
        switch (v.getId()) {
        case R.id.eg: // edit trigger
            // switch to edit mode: show clear button and hint, hide edit trigger
            clearButton.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            // editTrigger only gets a click listener while in edit mode and save removes it again,
            // so the R.id.ec case can fire only while editing.
            editTrigger.setOnClickListener(this);
            // show editText, hide textview
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.requestFocus();
            // Puts the cursor after the last character, e.g. index 3 for a three-letter name.
            nameEdit.setSelection(nameEdit.getText().length());
            nameView.setVisibility(View.INVISIBLE);
            // show the input method manager
            inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);

            WaLog.Builder logBuilder = new WaLog.Builder();
            logBuilder.logType = "ck";
            logBuilder.module = "pfd";
            logBuilder.page = "edit";
            logBuilder.ckUrl = "ck_ed";
            logBuilder.send();
            break;
        case R.id.s: // pick from album
            // From M on, storage access is a runtime permission, so the pick intent is built
            // inside onGranted and nothing launches if it is denied; earlier versions grant it at
            // install time and launch directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionHelper.with((Context) this).request(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        launchIntent(intent, requestAlbum);
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(ProfileEditActivity.this,
                                R.string.hw, Toast.LENGTH_SHORT).show();
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                launchIntent(intent, requestAlbum);
            }
            // This click log is sent right after the request, whatever the permission outcome
            // turns out to be.
            WaLog.Builder albumBuilder = new WaLog.Builder();
            albumBuilder.logType = "ck";
            albumBuilder.module = "pfd";
            albumBuilder.page = "edit";
            albumBuilder.ckUrl = "ck_alb";
            albumBuilder.send();
            break;
        case R.id.am: // take picture
            // delete existing temp file
            File tmpFile = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                tmpFile = new File(StorageUtil.getAppDir() + File.separator + "capture_tmp.jpg");
            }
            // tmpFile stays null when external storage is not mounted, and then no picture is
            // taken.
            if (tmpFile == null) {
                break;
            }
            // The parent folder is created and any old capture is removed, so a file present
            // afterward comes from this capture.
            if (!tmpFile.getParentFile().exists()) {
                tmpFile.getParentFile().mkdirs();
            }
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            // Assigned before the permission prompt so both the pre-M branch and onActivityResult
            // can use it.
            cameraUri = Uri.fromFile(tmpFile);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final File file = tmpFile;
                PermissionHelper.with((Context) this).request(new PermissionHelper.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cameraUri = FileProvider.getUriForFile(ProfileEditActivity.this,
                                    getPackageName() + ".swof_provider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        launchIntent(intent, requestCamera);
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(ProfileEditActivity.this,
                                R.string.hv, Toast.LENGTH_SHORT).show();
                    }
                }, Manifest.permission.CAMERA);
            } else {
                // Below M no runtime camera permission exists, and a plain file Uri is still
                // accepted here.
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                launchIntent(captureIntent, requestCamera);
            }

            WaLog.Builder cameraBuilder = new WaLog.Builder();
            cameraBuilder.logType = "ck";
            cameraBuilder.module = "pfd";
            cameraBuilder.page = "edit";
            cameraBuilder.ckUrl = "ck_cam";
            cameraBuilder.send();
            break;
        case R.id.j7: // back
            // Hides the keyboard only if some view has focus, since its window token is needed.
            View focus = getCurrentFocus();
            if (focus != null && inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            // finish only schedules the close, so the log below is still sent.
            finish();

            WaLog.Builder logBuilder1 = new WaLog.Builder();
            logBuilder1.logType = "ck";
            logBuilder1.module = "pfd";
            logBuilder1.page = "edit";
            logBuilder1.ckUrl = "ck_back";
            logBuilder1.send();
            break;
        case R.id.aj: // save
            View currentFocus = getCurrentFocus();
            if (currentFocus != null && inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            // Returns the UI to display mode before anything is persisted.
            clearButton.setVisibility(View.INVISIBLE);
            editTrigger.setOnClickListener(null);
            hintView.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.VISIBLE);
            // The edited text is copied to nameView and the name to store is read back from it.
            nameView.setText(nameEdit.getText());
            nameView.setVisibility(View.VISIBLE);
            nameEdit.setVisibility(View.INVISIBLE);
            boolean updateName = false;
            if (profile != null) {
                String name = nameView.getText().toString();
                // An empty name is not stored, and one equal to the current name does not count as
                // an update.
                if (!TextUtils.isEmpty(name) && !profile.name.equals(name)) {
                    profile.setName(name);
                    originalName = name;
                    updateName = true;
                }
                // 更新头像
                int oldState = profile.avatarIndex;
                if (croppedBitmap != null) {
                    // avatarIndex 1 marks that the avatar comes from the file written below.
                    profile.avatarIndex = 1;
                    final Bitmap avatar = croppedBitmap;
                    final File avatarFile = UserInfo.getAvatarFile(profile.userId);
                    // An old file is deleted so the new image replaces it; otherwise the parent
                    // folder is created if missing. An IOException from createNewFile is ignored
                    // and the write below is still tried.
                    if (avatarFile.exists()) {
                        avatarFile.delete();
                    } else if (!avatarFile.getParentFile().exists()) {
                        avatarFile.getParentFile().mkdirs();
                    }
                    try {
                        avatarFile.createNewFile();
                    } catch (IOException e) {
                    }
                    try {
                        // write the avatar in the background, then publish the updated profile
                        ThreadPools.getFixedExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                FileOutputStream stream = null;
                                boolean saved;
                                try {
                                    stream = new FileOutputStream(avatarFile);
                                    // PNG is lossless, so the quality argument 100 has no effect,
                                    // and the alpha outside the circle is kept.
                                    avatar.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                    stream.flush();
                                    saved = true;
                                } catch (IOException e) {
                                    saved = false;
                                } finally {
                                    // Closes the stream on both paths; it may still be null if
                                    // opening the file failed.
                                    IoUtils.closeQuietly(stream);
                                }
                                // The profile is published only after a successful write. On an
                                // IOException the new image is dropped silently, though
                                // avatarIndex has already been set to 1 and may have been saved.
                                if (saved && profile != null) {
                                    // Runs on the executor thread, after the activity may already
                                    // have finished.
                                    profile.loadAvatar();
                                    SwofManager.getInstance().sendUserInfo(profile);
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                } else if (selectedIconIndex >= 0) {
                    // Preset icons are stored as avatarIndex 2 + index; 0 and 1 are never produced
                    // this way, and 1 means a custom image.
                    profile.avatarIndex = 2 + selectedIconIndex;
                }
                // Preferences are written only when the name or avatarIndex changed. A new cropped
                // bitmap always sets avatarIndex to 1, so a second photo after an earlier one
                // leaves the state unchanged and skips this write. The file itself is written on
                // the background thread.
                if (updateName || oldState != profile.avatarIndex) {
                    UserPreferences.saveUserInfo(profile);
                }
                // An ImageInfo event goes out whenever the name or avatar changed; for a preset
                // icon or a name-only change its thumbnail is null.
                if (croppedBitmap != null || updateName || oldState != profile.avatarIndex) {
                    ImageInfo imageInfo = new ImageInfo();
                    imageInfo.thumbnail = croppedBitmap;
                    imageInfo.title = profile.name;
                    ShareEventBus.dispatch(imageInfo);

                    // notifyBitmapReady is called when the avatar changed; for a preset icon it
                    // receives null.
                    if (croppedBitmap != null || oldState != profile.avatarIndex) {
                        SwofManager.getInstance();
                        ShareEventDispatcher.getInstance().notifyBitmapReady(croppedBitmap);
                    }

                    // With a cropped image the background task sends the profile once the file is
                    // written; otherwise it is sent here right away.
                    if (croppedBitmap == null) {
                        SwofManager.getInstance().sendUserInfo(profile);
                    }
                }
            }
            // stats
            WaLog.Builder logBuilder2 = new WaLog.Builder();
            logBuilder2.logType = "event";
            logBuilder2.module = "pfd";
            logBuilder2.page = "edit";
            WaLog.Builder statBuilder = logBuilder2.putExtra("icontype", avatarSource).putExtra("res_s_p", "" + selectedIconIndex);
            statBuilder.action = "ap_n_p";
            if (updateName) {
                // originalName was already set to the new name above, so this extra carries the
                // saved name.
                statBuilder.putExtra("username", originalName);
            }
            statBuilder.send();
            finish();

            WaLog.Builder logBuilder3 = new WaLog.Builder();
            logBuilder3.logType = "ck";
            logBuilder3.module = "pfd";
            logBuilder3.page = "edit";
            logBuilder3.ckUrl = "ck_save";
            logBuilder3.send();
            break;
        case R.id.ef: // clear input text
            // Setting empty text runs afterTextChanged, which hides the save button.
            nameEdit.setText("");
            break;
        case R.id.ec: // click on textview to edit
            // Only reopens the keyboard; edit mode itself is already active when this case can
            // fire.
            inputMethodManager.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            break;
        }
    }

    private void showSaveButton() {
        // Both helpers change visibility only when it differs; INVISIBLE keeps the button's layout
        // space.
        if (saveButton.getVisibility() != View.VISIBLE) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideSaveButton() {
        if (saveButton.getVisibility() == View.VISIBLE) {
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Only delegates, so the system back key skips the keyboard hiding and click log done for
        // the on-screen back button.
        super.onBackPressed();
    }

    private void startCrop(Uri uri) {
        // Uses the "com.android.camera.action.CROP" action, which is not part of the public SDK;
        // launchIntent shows a toast if no installed app handles it. The extras ask for a 1:1 crop
        // of 150 by 150 written to EXTRA_OUTPUT instead of returned in the result data.
        Intent intent = new Intent("com.android.camera.action.CROP", null);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("scale", true);
        intent.putExtra("crop", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);

        // delete the existing crop temp file
        File tmpFile = getCropFile();
        // With no mounted external storage there is nowhere to write the crop, so the user sees a
        // failure toast and nothing is launched.
        if (tmpFile == null) {
            Toast.makeText(this, R.string.me_crop_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (tmpFile.exists()) {
            // The old crop file is removed so the existence check in onActivityResult only
            // succeeds for this crop's output.
            tmpFile.delete();
        }
        if (!tmpFile.getParentFile().exists()) {
            tmpFile.getParentFile().mkdirs();
        }
        cropUri = Uri.fromFile(tmpFile);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

        launchIntent(intent, requestCrop);
    }

    /**
     * Returns the same fixed path on each call, or null when external storage is not mounted;
     * onActivityResult calls it again rather than storing the result.
     */
    private static File getCropFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return new File(StorageUtil.getAppDir() + File.separator + "crop_tmp.jpg");
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case requestCamera: // when using camera
            // The captured image is at cameraUri, not in data, because EXTRA_OUTPUT was supplied.
            if (resultCode == RESULT_OK && cameraUri != null) { // take camera success
                startCrop(cameraUri);
                // avatarSource is set even if startCrop then fails; only the later crop result
                // decides whether an image is used.
                avatarSource = "tp_cam";

                WaLog.Builder logBuilderSuccess = new WaLog.Builder();
                logBuilderSuccess.logType = "event";
                logBuilderSuccess.module = "pfd";
                logBuilderSuccess.page = "edit";
                logBuilderSuccess.action = "cm_cap_s";
                logBuilderSuccess.send();
            } else {
                WaLog.Builder logBuilderSuccess = new WaLog.Builder();
                logBuilderSuccess.logType = "event";
                logBuilderSuccess.module = "pfd";
                logBuilderSuccess.page = "edit";
                logBuilderSuccess.action = "cm_cap_f";
                logBuilderSuccess.send();
            }
            break;
        case requestAlbum: // when choose picture from album
            // data.getData() is the Uri of the picked image, which is passed straight to the crop
            // activity.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) { // if select pic from album success
                // do crop
                avatarSource = "tp_alb";
                startCrop(data.getData());

                WaLog.Builder logBuilderSuccess = new WaLog.Builder();
                logBuilderSuccess.logType = "event";
                logBuilderSuccess.module = "pfd";
                logBuilderSuccess.page = "edit";
                logBuilderSuccess.action = "al_pic_s";
                logBuilderSuccess.send();
            } else {
                // if select pic from album failed, show toast to hint
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(this, R.string.hs, Toast.LENGTH_SHORT).show();
                }
                WaLog.Builder logBuilderSuccess = new WaLog.Builder();
                logBuilderSuccess.logType = "event";
                logBuilderSuccess.module = "pfd";
                logBuilderSuccess.page = "edit";
                logBuilderSuccess.action = "al_pic_f";
                logBuilderSuccess.send();
            }
            break;
        case requestCrop: // when crop finish
            // Success needs both RESULT_OK and an existing output file, since the crop result is
            // read from disk.
            if (resultCode == RESULT_OK && getCropFile() != null && getCropFile().exists()) {
                Bitmap src = BitmapFactory.decodeFile(getCropFile().getAbsolutePath());
                // The mask edge is the shorter side: a 150 by 120 result gives 120.
                int targetEdgeLength = src.getWidth() > src.getHeight() ? src.getHeight() : src.getWidth();
                Bitmap output = Bitmap.createBitmap(targetEdgeLength,
                        targetEdgeLength, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
                paint.setAntiAlias(true);

                // Clears to transparent, then draws an opaque circle centred on the square; for
                // edge 120 it is centred at 60,60 with radius 60.
                canvas.drawARGB(0, 0, 0, 0);
                int radius = src.getWidth() > src.getHeight() ? src.getHeight() / 2 : src.getWidth() / 2;
                canvas.drawCircle(targetEdgeLength / 2, targetEdgeLength / 2, radius, paint);

                // SRC_IN keeps bitmap pixels only where the circle was drawn, leaving the corners
                // transparent; the source is drawn unscaled at the origin, so a square crop
                // exactly covers the circle.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(src, rect, rect, paint);

                // The image is only previewed here; nothing is written to disk until save.
                croppedBitmap = output;
                avatarView.setImageBitmap(croppedBitmap);
                showSaveButton();

                WaLog.Builder logBuilderSuccess = new WaLog.Builder();
                logBuilderSuccess.logType = "event";
                logBuilderSuccess.module = "pfd";
                logBuilderSuccess.page = "edit";
                logBuilderSuccess.action = "im_crop_s";
                logBuilderSuccess.send();
            } else {
                Toast.makeText(this, R.string.me_crop_failed, Toast.LENGTH_SHORT).show();

                WaLog.Builder logBuilderSuccess = new WaLog.Builder();
                logBuilderSuccess.logType = "event";
                logBuilderSuccess.module = "pfd";
                logBuilderSuccess.page = "edit";
                logBuilderSuccess.action = "im_crop_f";
                logBuilderSuccess.send();
            }
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clears any cropped image so the preset wins at save, and records the choice for the
        // stats extras.
        croppedBitmap = null;
        avatarSource = "ty_res";
        selectedIconIndex = position;
        boolean nameChanged = false;
        // The name only counts as changed while edit mode is showing the EditText.
        if (nameEdit.getVisibility() == View.VISIBLE) {
            String name = nameEdit.getText().toString();
            if (!TextUtils.isEmpty(name) && !profile.name.equals(name)) {
                nameChanged = true;
            }
        }
        // Hides save only when the chosen icon equals defaultIconIndex and the name is unchanged.
        if (position == defaultIconIndex && !nameChanged) {
            hideSaveButton();
        } else {
            showSaveButton();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows save only for text that is non-blank and differs from originalName; e.g. "  " or
        // the unchanged name hides it.
        if (!TextUtils.isEmpty(s) && !s.toString().equals(originalName)
                && !s.toString().trim().equals("")) {
            showSaveButton();
        } else {
            hideSaveButton();
        }
    }

    @Override
    protected final String getPageName() {
        return "edit";
    }

    @Override
    protected final String getPageCategory() {
        return "pfd";
    }

    /**
     * 检测Intent是否存在；若存在再跳转，否则提示
     * @param intent
     * @param requestCode 以此requestCode启动startActivityForResult()
     */
    final void launchIntent(Intent intent, int requestCode) {
        PackageManager packageManager = getPackageManager();
        if (packageManager.resolveActivity(intent, 0) == null) {
            Toast.makeText(this, R.string.hu, Toast.LENGTH_SHORT)
                    .show();
            WaLog.Builder logBuilderSuccess = new WaLog.Builder();
            logBuilderSuccess.logType = "event";
            logBuilderSuccess.module = "pfd";
            logBuilderSuccess.page = "edit";
            logBuilderSuccess.position = intent.getAction();
            logBuilderSuccess.action = "no_act";
            logBuilderSuccess.send();
        } else {
            startActivityForResult(intent, requestCode);
        }
    }

}
