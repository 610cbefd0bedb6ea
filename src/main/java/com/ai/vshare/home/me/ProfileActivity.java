/*
 * Shows and edits the user's profile: name, avatar, nickname and a stored sex label. onCreate
 * wires three clickable rows, fills the views from the manager's user info and preferences, and
 * registers with the share event bus; onDestroy undoes that registration. Clicks open the edit
 * screen, open the name screen for a result that updates the nickname, or show a reused two-button
 * dialog whose buttons store and log the chosen sex. Share events replace the name and avatar with
 * the shared image's title and thumbnail. Each resume resets both name views from the user info.
 */
package com.ai.vshare.home.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseLayoutActivity;
import com.ai.vshare.data.model.ImageInfo;
import com.ai.vshare.dialog.ConfirmDialog;
import com.ai.vshare.dialog.DialogListener;
import com.ai.vshare.events.ShareEventBus;
import com.ai.vshare.events.listener.ShareListener;
import com.ai.vshare.home.me.profile.ProfileEditActivity;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.SwofManager;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;

import java.io.File;

public class ProfileActivity extends BaseLayoutActivity implements ShareListener {

  @Override
  protected final int getLayoutId() {
    return R.layout.n;
  }

  @Override
  protected final String getPageName() {
    return "pf";
  }

  @Override
  protected final String getPageCategory() {
    return "me";
  }

  private TextView nameView;
  private ImageView avatarView;
  private TextView nicknameView;
  private ConfirmDialog sexDialog;
  /**
   * Package-visible, unlike the other views, and written from the dialog callbacks.
   */
  TextView sexView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    findViewById(R.id.f_).setOnClickListener(this);
    findViewById(R.id.ds).setOnClickListener(this);
    findViewById(R.id.dt).setOnClickListener(this);

    nameView = (TextView) findViewById(R.id.jt);
    avatarView = (ImageView) findViewById(R.id.a6);
    nicknameView = (TextView) findViewById(R.id.iu);
    sexView = (TextView) findViewById(R.id.iv);
    // Shows the label last stored by the sex dialog, which is the resource string itself rather
    // than a code.
    sexView.setText(PrefsHelper.getString("userSex"));

    // Paired with removeListener in onDestroy so share events stop reaching the activity once it
    // is destroyed.
    ShareEventBus.addListener(this);
    setTitle(R.string.d6);
    findViewById(R.id.f_).setOnClickListener(this);
    // These lookups return the same views already held in nameView and avatarView.
    TextView nameText = (TextView) findViewById(R.id.jt);
    ImageView avatarImage = (ImageView) findViewById(R.id.a6);

    UserInfo userInfo = SwofManager.getInstance().getUserInfo();
    nameText.setText(userInfo.name);

    File file = UserInfo.getAvatarFile(userInfo.userId);
    // When no avatar file exists for this user id, a generated letter avatar built from the name
    // is used instead.
    if (!file.exists()) {
      avatarImage.setImageDrawable(UiHelper.getLetterAvatar("M", userInfo.name, AppContextHolder.context));
    } else {
      avatarImage.setImageURI(Uri.fromFile(file));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Rereads the user info on every resume so a name changed on the edit or name screen shows on
    // return. This also overwrites any title set by onShare.
    nicknameView.setText(SwofManager.getInstance().getUserInfo().name);
    nameView.setText(SwofManager.getInstance().getUserInfo().name);
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    switch (v.getId()) {
      case R.id.f_:
        Intent intent  = new Intent(this, ProfileEditActivity.class);
        startActivity(intent);

        WaLog.Builder editLog = new WaLog.Builder();
        editLog.logType = "ck";
        editLog.module = "me";
        editLog.page = "pf";
        editLog.ckUrl = "a_t";
        editLog.send();
        break;
      case R.id.ds:
        intent  = new Intent(this, NameActivity.class);
        // Request code 0 is the one matched in onActivityResult.
        startActivityForResult(intent, 0);

        WaLog.Builder nameLog = new WaLog.Builder();
        nameLog.logType = "ck";
        nameLog.module = "me";
        nameLog.page = "pf";
        nameLog.ckUrl = "name";
        nameLog.send();
        break;
      case R.id.dt:
        // Built once and reused on later clicks; the setup below runs only when the dialog is
        // first created.
        if (sexDialog == null) {
          sexDialog = new ConfirmDialog(this, new DialogListener() {
            @Override
            public final void onConfirm() {
              sexView.setText(R.string.e3);
              PrefsHelper.putString("userSex", getResources().getString(R.string.e3));
              WaLog.Builder builder = new WaLog.Builder();
              builder.logType = "ck";
              builder.module = "me";
              builder.page = "pf";
              builder.ckUrl = "sex";
              builder.putExtra("sex", "female").send();
            }

            @Override
            public final void onCancel() {
              // Cancel stores and shows the e4 string from the left button, and logs "male".
              sexView.setText(R.string.e4);
              PrefsHelper.putString("userSex", getResources().getString(R.string.e4));
              WaLog.Builder builder = new WaLog.Builder();
              builder.logType = "ck";
              builder.module = "me";
              builder.page = "pf";
              builder.ckUrl = "sex";
              builder.putExtra("sex", "male").send();
            }
          });

          sexDialog.setTitleText(getResources().getString(R.string.e0));
          sexDialog.setMessageText(getResources().getString(R.string.e2));
          sexDialog.setLeftButtonText(getResources().getString(R.string.e4));
          sexDialog.setRightButtonText(getResources().getString(R.string.e3));
          sexDialog.leftButton.setTextColor(sexDialog.context.getResources().getColor(R.color.b7));
          sexDialog.leftButton.getPaint().setFakeBoldText(true);
        }
        sexDialog.show();
        break;
    }
  }

  @Override
  public final void onShare(ImageInfo imageInfo) {
    // The shared image's title and thumbnail replace the profile name and avatar until the next
    // resume resets the name.
    nameView.setText(imageInfo.title);

    if (imageInfo.thumbnail != null) {
      avatarView.setImageBitmap(imageInfo.thumbnail);
    } else {
      avatarView.setImageDrawable(UiHelper.getLetterAvatar("M", imageInfo.title, AppContextHolder.context));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a RESULT_OK for request 0 is handled, and a result without a "name" extra leaves the
    // nickname as it was.
    if (requestCode == 0 && resultCode == RESULT_OK) {
      String result = data.getStringExtra("name");
      if (result != null) {
        nicknameView.setText(result);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    ShareEventBus.removeListener(this);
  }
}
