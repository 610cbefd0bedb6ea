/*
 * Shows the user's profile with header name, avatar, display name and sex, and opens editors for
 * each. The name is reloaded from AppConfig in onResume, because NameActivity saves there before
 * it returns. The screen stays subscribed to UserInfoBus from onCreate until onDestroy, so avatar
 * and header changes arrive while it is in the back stack. Sex is picked in a two-button dialog,
 * and the chosen label text is stored under "userSex".
 */
package com.ai.vshare.home.me.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseToolbarActivity;
import com.ai.vshare.model.user.UserInfo;
import com.ai.vshare.dialog.ChoiceListener;
import com.ai.vshare.dialog.ConfirmDialog;
import com.ai.vshare.event.UserInfoBus;
import com.ai.vshare.event.listener.UserInfoListener;
import com.ai.vshare.utils.ConfigManager;
import com.ai.vshare.utils.ShareUtils;
import com.dorrorex.bean.UserProfile;
import com.dorrorex.config.AppConfig;
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.stats.StatsEvent;

import java.io.File;

public class ProfileActivity extends BaseToolbarActivity implements UserInfoListener {
    private TextView headerNameView;
    private ImageView avatarView;
    private TextView nameView;
    TextView sexView;
    /**
     * Built on first use and reused for every later tap, so its two button texts and title styling
     * are set only once.
     */
    private ConfirmDialog sexDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        findViewById(R.id.ke).setOnClickListener(this);
        findViewById(R.id.hy).setOnClickListener(this);
        findViewById(R.id.i0).setOnClickListener(this);

        headerNameView = (TextView) findViewById(R.id.t4);
        avatarView = (ImageView) findViewById(R.id.ah);
        nameView = (TextView) findViewById(R.id.r6);
        sexView = (TextView) findViewById(R.id.r7);
        // Shows whatever label text was last stored, or whatever ConfigManager returns for an
        // unset key.
        sexView.setText(ConfigManager.getString("userSex"));
        // Paired with the unregister in onDestroy, so the subscription spans the activity's whole
        // life and not only the time it is visible.
        UserInfoBus.register(this);

        setTitle(R.string.gr);

        findViewById(R.id.ke).setOnClickListener(this);

        TextView tvName = (TextView) findViewById(R.id.t4);
        ImageView ivHead = (ImageView) findViewById(R.id.ah);

        UserProfile user = AppConfig.getInstance().getUser();
        tvName.setText(user.name);

        // When no avatar file exists for the stored avatar id, a drawable generated from the
        // user's name is shown.
        File headImage = UserProfile.getAvatarFile(user.avatarId);
        if (!headImage.exists()) {
            ivHead.setImageDrawable(ShareUtils.createAvatarDrawable("M", user.name, AppContextHolder.context));
        } else {
            ivHead.setImageURI(Uri.fromFile(headImage));
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.u;
    }

    @Override
    protected final String getPageName() {
        return "pf";
    }

    @Override
    protected final String getParentPageName() {
        return "me";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading from AppConfig on every resume picks up a name saved by NameActivity, since that
        // screen writes AppConfig before it closes.
        nameView.setText(AppConfig.getInstance().getUser().name);
        headerNameView.setText(AppConfig.getInstance().getUser().name);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.ke:
                startActivity(new Intent(ProfileActivity.this, ProfileEditActivity.class));
                StatsEvent.StatsEventBuilder statsEventBuilder = new StatsEvent.StatsEventBuilder();
                statsEventBuilder.action = "ck";
                statsEventBuilder.module = "me";
                statsEventBuilder.page = "pf";
                statsEventBuilder.item = "a_t";
                statsEventBuilder.commit();
                break;
            case R.id.hy:
                // Request code 0 is the value onActivityResult checks for.
                startActivityForResult(new Intent(ProfileActivity.this, NameActivity.class), 0);
                StatsEvent.StatsEventBuilder statsEventBuilder2 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder2.action = "ck";
                statsEventBuilder2.module = "me";
                statsEventBuilder2.page = "pf";
                statsEventBuilder2.item = "name";
                statsEventBuilder2.commit();
                break;
            case R.id.i0:
                if (sexDialog == null) {
                    sexDialog = new ConfirmDialog(this, new ChoiceListener() {
                        @Override
                        public final void onCancel() {
                            sexView.setText(R.string.ic);
                            ConfigManager.putString("userSex", getResources().getString(R.string.ic));
                            StatsEvent.StatsEventBuilder statsEventBuilder = new StatsEvent.StatsEventBuilder();
                            statsEventBuilder.action = "ck";
                            statsEventBuilder.module = "me";
                            statsEventBuilder.page = "pf";
                            statsEventBuilder.item = "sex";
                            statsEventBuilder.putExtra("sex", "male").commit();
                        }

                        @Override
                        public final void onConfirm(Object arg) {
                            sexView.setText(R.string.ie);
                            ConfigManager.putString("userSex", getResources().getString(R.string.ie));
                            StatsEvent.StatsEventBuilder statsEventBuilder = new StatsEvent.StatsEventBuilder();
                            statsEventBuilder.action = "ck";
                            statsEventBuilder.module = "me";
                            statsEventBuilder.page = "pf";
                            statsEventBuilder.item = "sex";
                            statsEventBuilder.putExtra("sex", "female").commit();
                        }
                    });
                    sexDialog.setTitleText(getResources().getString(R.string.ib));
                    sexDialog.setMessageText(getResources().getString(R.string.id));
                    sexDialog.setCancelText(getResources().getString(R.string.ic));
                    sexDialog.setConfirmText(getResources().getString(R.string.ie));
                    // The title color and fake-bold text are applied directly to the dialog's
                    // title view, after the texts are set.
                    sexDialog.titleView.setTextColor(sexDialog.context.getResources().getColor(R.color.dh));
                    sexDialog.titleView.getPaint().setFakeBoldText(true);
                }
                sexDialog.show();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onUserInfoChanged(final UserInfo userInfo) {
        headerNameView.setText(userInfo.name);
        if (null != userInfo.avatar) {
            avatarView.setImageBitmap(userInfo.avatar);
        } else {
            avatarView.setImageDrawable(ShareUtils.createAvatarDrawable("M", userInfo.name, AppContextHolder.context));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The name row changes only for request 0 with RESULT_OK and a non-null "name" extra; any
        // other result leaves the displayed text as it was.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            final String resultName = data.getStringExtra("name");
            if (null != resultName) {
                nameView.setText(resultName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserInfoBus.unregister(this);
    }
}
