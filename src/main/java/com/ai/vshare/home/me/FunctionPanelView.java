/*
 * A scrollable side panel that routes each tap on its entries to a screen, a popup, a toast or a
 * permission prompt, and logs a "ck" stats event for most entries. After inflation it wires every
 * entry to the shared onClick, sets the red "new" dots from stored flags, and shows the current
 * user's name and avatar. While attached to a window it listens on UserInfoBus, so profile changes
 * made elsewhere update the name and avatar in place. After any tap it posts a 200 ms delayed step
 * that acts on its parent when the parent is a drawer container.
 */
package com.ai.vshare.home.me;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.model.user.UserInfo;
import com.ai.vshare.dialog.PermissionDialogs;
import com.ai.vshare.dialog.PopupDialog;
import com.ai.vshare.function.clean.view.activity.CleanMasterActivity;
import com.ai.vshare.function.filemanager.FileManagerOperateActivity;
import com.ai.vshare.function.pc.activity.HttpShareActivity;
import com.ai.vshare.event.UserInfoBus;
import com.ai.vshare.event.listener.UserInfoListener;
import com.ai.vshare.home.RecordActivity;
import com.ai.vshare.home.ShareActivity;
import com.ai.vshare.home.me.profile.ProfileActivity;
import com.ai.vshare.utils.ConfigManager;
import com.ai.vshare.utils.ShareUtils;
import com.ai.vshare.widget.RedPointView;
import com.dorrorex.bean.UserProfile;
import com.dorrorex.config.AppConfig;
import com.dorrorex.junkclean.stats.JunkCleanStats;
import com.dorrorex.utils.AppContextHolder;
import com.dorrorex.utils.ToastUtils;
import com.dorrorex.permission.PermissionGroup;
import com.dorrorex.permission.PermissionRequest;
import com.dorrorex.stats.StatsEvent;

import java.io.File;

public class FunctionPanelView extends ScrollView implements View.OnClickListener, UserInfoListener {
    /**
     * Each dot stays visible until its ConfigManager flag becomes true, and the first tap on its
     * entry sets that flag, so the dot is shown only before the first use.
     */
    private RedPointView cleanDot, phoneCloneDot, pcConnectDot;
    private ImageView avatarView;
    TextView nameView;
    /**
     * Created on the first tap of its entry and kept for reuse, so later taps show the same popup
     * again.
     */
    private PopupDialog optionDialog;

    public FunctionPanelView(final Context context) {
        this(context, null);
    }

    public FunctionPanelView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views can be looked up only once inflation has finished, so all wiring happens here
     * and not in the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.gh).setOnClickListener(this);
        findViewById(R.id.c1).setOnClickListener(this);
        findViewById(R.id.ke).setOnClickListener(this);
        findViewById(R.id.gg).setOnClickListener(this);
        findViewById(R.id.ge).setOnClickListener(this);
        findViewById(R.id.k3).setOnClickListener(this);
        findViewById(R.id.kd).setOnClickListener(this);
        findViewById(R.id.cn).setOnClickListener(this);
        findViewById(R.id.gi).setOnClickListener(this);
        findViewById(R.id.mg).setOnClickListener(this);

        phoneCloneDot = (RedPointView) findViewById(R.id.k1);
        // A true flag means the entry was already opened. For example, if "phone_clone_new_point"
        // is true the dot is GONE, and if it is missing or false the dot is VISIBLE.
        phoneCloneDot.setVisibility(ConfigManager.getBoolean("phone_clone_new_point")
                ? View.GONE : View.VISIBLE);
        pcConnectDot = (RedPointView) findViewById(R.id.cp);
        pcConnectDot.setVisibility(ConfigManager.getBoolean("connect_pc_new_point")
                ? View.GONE : View.VISIBLE);
        cleanDot = (RedPointView) findViewById(R.id.c2);
        cleanDot.setVisibility(ConfigManager.getBoolean("clean_master_new_point")
                ? View.GONE : View.VISIBLE);

        nameView = (TextView) findViewById(R.id.t4);
        avatarView = (ImageView) findViewById(R.id.ah);
        View profileEntry = findViewById(R.id.ke);
        profileEntry.setOnClickListener(this);

        // These look up the same ids as nameView and avatarView, so the initial name and avatar
        // land on those same views.
        TextView tvName = (TextView) findViewById(R.id.t4);
        ImageView ivHead = (ImageView) findViewById(R.id.ah);

        UserProfile user = AppConfig.getInstance().getUser();
        tvName.setText(user.name);

        // When no avatar file exists for the stored avatar id, a drawable is generated from the
        // user's name, which gives a placeholder image.
        File headImage = UserProfile.getAvatarFile(user.avatarId);
        if (!headImage.exists()) {
            ivHead.setImageDrawable(ShareUtils.createAvatarDrawable("M", user.name, AppContextHolder.context));
        } else {
            ivHead.setImageURI(Uri.fromFile(headImage));
        }
    }

    @Override
    public final void onUserInfoChanged(final UserInfo userInfo) {
        nameView.setText(userInfo.name);
        if (null != userInfo.avatar) {
            avatarView.setImageBitmap(userInfo.avatar);
        } else {
            avatarView.setImageDrawable(
                    ShareUtils.createAvatarDrawable("M", userInfo.name, AppContextHolder.context));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering here and unregistering on detach ties the bus subscription to the window.
        // Updates sent while the panel is detached are not received, and the panel is not held by
        // the bus after it leaves the window.
        super.onAttachedToWindow();
        UserInfoBus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UserInfoBus.unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gh:
                if (optionDialog == null) {
                    optionDialog = new PopupDialog(getContext());
                }
                // The popup may not have built its inner dialog, so it is shown only when that
                // dialog exists.
                if (optionDialog.dialog != null) {
                    optionDialog.dialog.show();
                }
                StatsEvent.StatsEventBuilder statsEventBuilder = new StatsEvent.StatsEventBuilder();
                statsEventBuilder.action = "ck";
                statsEventBuilder.module = "me";
                statsEventBuilder.page = "me";
                statsEventBuilder.item = "sco";
                statsEventBuilder.commit();
                break;
            case R.id.ke:
                getContext().startActivity(new Intent(getContext(), ProfileActivity.class));

                StatsEvent.StatsEventBuilder statsEventBuilder1 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder1.action = "ck";
                statsEventBuilder1.module = "me";
                statsEventBuilder1.page = "me";
                statsEventBuilder1.item = "head";
                statsEventBuilder1.commit();
                break;
            case R.id.gg:
                getContext().startActivity(new Intent(getContext(), RecordActivity.class));
                StatsEvent.StatsEventBuilder statsEventBuilder2 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder2.action = "ck";
                statsEventBuilder2.module = "me";
                statsEventBuilder2.page = "me";
                statsEventBuilder2.item = "his";
                statsEventBuilder2.commit();
                break;
            case R.id.gi:
                getContext().startActivity(new Intent(getContext(), SettingActivity.class));
                StatsEvent.StatsEventBuilder statsEventBuilder3 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder3.action = "ck";
                statsEventBuilder3.module = "me";
                statsEventBuilder3.page = "me";
                statsEventBuilder3.item = "set";
                statsEventBuilder3.commit();
                break;
            case R.id.ge:
                getContext().startActivity(new Intent(getContext(), FileManagerOperateActivity.class));
                StatsEvent.StatsEventBuilder statsEventBuilder4 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder4.action = "ck";
                statsEventBuilder4.module = "me";
                statsEventBuilder4.page = "me";
                statsEventBuilder4.item = "f_m";
                statsEventBuilder4.commit();
                break;
            case R.id.mg:
                ShareActivity.start(getContext(), "0");
                StatsEvent.StatsEventBuilder statsEventBuilder5 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder5.action = "ck";
                statsEventBuilder5.module = "me";
                statsEventBuilder5.page = "me";
                statsEventBuilder5.item = "s_m";
                statsEventBuilder5.commit();
                break;
            case R.id.cn:
                // Hides the dot and persists its flag once, then tells other UserInfoBus listeners
                // that a red point changed. Later taps find the dot already GONE and skip this
                // step.
                if (pcConnectDot.getVisibility() == View.VISIBLE) {
                    pcConnectDot.setVisibility(View.GONE);
                    ConfigManager.putBoolean("connect_pc_new_point", true);
                    UserInfoBus.notifyRedPointChanged();
                }
                getContext().startActivity(new Intent(getContext(), HttpShareActivity.class));
                StatsEvent.StatsEventBuilder statsEventBuilder6 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder6.action = "ck";
                statsEventBuilder6.module = "me";
                statsEventBuilder6.page = "me";
                statsEventBuilder6.item = "con_pc";
                statsEventBuilder6.commit();
                break;
            case R.id.c1:
                if (cleanDot.getVisibility() == View.VISIBLE) {
                    cleanDot.setVisibility(View.GONE);
                    ConfigManager.putBoolean("clean_master_new_point", true);
                    UserInfoBus.notifyRedPointChanged();
                }
                // CleanMasterActivity opens directly only when external storage can be read.
                // Otherwise a hint dialog comes first, and the activity starts only after the
                // system grants the storage group.
                if (PermissionRequest.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    getContext().startActivity(new Intent(getContext(), CleanMasterActivity.class));
                    JunkCleanStats.recordEntrance("2");
                } else {
                    // The context is cast to Activity, so this branch requires the panel to be
                    // hosted in an Activity.
                    PermissionDialogs.show(19, (Activity) getContext(), new PermissionDialogs.PermissionHintListener() {
                        @Override
                        public final void onDialogViewCreated(View view) {
                        }

                        @Override
                        public final void onCancel() {
                            PermissionDialogs.dismiss();
                        }

                        @Override
                        public final boolean onConfirm() {
                            PermissionDialogs.dismiss();
                            PermissionRequest pr = PermissionRequest.with(getContext());
                            PermissionRequest.PermissionCallback callback = new PermissionRequest.PermissionCallback() {
                                @Override
                                public final void onGranted() {
                                    JunkCleanStats.recordEntrance("2");
                                    getContext().startActivity(new Intent(getContext(),
                                            CleanMasterActivity.class));
                                }

                                @Override
                                public final void onDenied() {

                                }
                            };
                            pr.request(callback, PermissionGroup.STORAGE);
                            return false;
                        }
                    });
                }
                // The stats event is sent right after the tap, whether the screen opened or a
                // permission prompt appeared instead.
                StatsEvent.StatsEventBuilder statsEventBuilder7 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder7.action = "ck";
                statsEventBuilder7.module = "me";
                statsEventBuilder7.page = "me";
                statsEventBuilder7.item = "s_m";
                statsEventBuilder7.commit();
                break;
            case R.id.k3:
                if (phoneCloneDot.getVisibility() == View.VISIBLE) {
                    phoneCloneDot.setVisibility(View.GONE);
                    ConfigManager.putBoolean("phone_clone_new_point", true);
                    UserInfoBus.notifyRedPointChanged();
                }
                // When the stored "keyHasPhoneAnswerd" flag is true, a short toast is shown in
                // place of opening PhoneCloneActivity. The private-space entry below follows the
                // same pattern with its own flag.
                if (ConfigManager.getBoolean("keyHasPhoneAnswerd")) {
                    ToastUtils.show(getContext(), R.string.dm, Toast.LENGTH_SHORT);
                } else {
                    getContext().startActivity(new Intent(getContext(), PhoneCloneActivity.class));
                }
                StatsEvent.StatsEventBuilder statsEventBuilder8 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder8.action = "ck";
                statsEventBuilder8.module = "me";
                statsEventBuilder8.page = "me";
                statsEventBuilder8.item = "p_c";
                statsEventBuilder8.commit();
                break;
            case R.id.kd:
                if (ConfigManager.getBoolean("keyHasPrivateAnswerd")) {
                    ToastUtils.show(getContext(), R.string.dm, Toast.LENGTH_SHORT);
                } else {
                    getContext().startActivity(new Intent(getContext(), PrivateSpaceActivity.class));
                }
                StatsEvent.StatsEventBuilder statsEventBuilder9 = new StatsEvent.StatsEventBuilder();
                statsEventBuilder9.action = "ck";
                statsEventBuilder9.module = "me";
                statsEventBuilder9.page = "me";
                statsEventBuilder9.item = "p_s";
                statsEventBuilder9.commit();
                break;
            default:
                break;
        }

        // close the start drawer that hosts this panel
        postDelayed(new Runnable() {
            @Override
            public final void run() {
                // If the panel's parent is not of this type, nothing happens.
                if (getParent() instanceof android.support.v4.f.c_2) {
                    android.support.v4.f.c_2 drawerLayout = ((android.support.v4.f.c_2) getParent());

                    View drawerView = drawerLayout.a(Gravity.START);
                    // The lookup for a START-gravity view must find one; a null result throws
                    // instead of passing null on.
                    if (drawerView == null) {
                        throw new IllegalArgumentException("No drawer view found with gravity "
                                + android.support.v4.f.c_2.b(Gravity.START));
                    } else {
                        drawerLayout.d(drawerView);
                    }
                }
            }
        }, 200);
    }

    /**
     * Changes the alpha of the host Activity's whole window, for example 0.5f for half
     * transparency. The context must be an Activity, or the cast fails.
     */
    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity) getContext()).getWindow().setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
    }
}
