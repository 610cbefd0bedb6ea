/*
 * Side drawer panel showing the user's name and avatar, with menu entries that open screens or a
 * dialog and log a click event for each. While attached to a window it listens on ShareEventBus,
 * and onShare refreshes the name and avatar from the dispatched ImageInfo. After any handled click
 * it posts a close of the start drawer 200 ms later, if its parent is a DrawerLayout. It consumes
 * every touch so touches do not fall through to views beneath it.
 */
package com.ai.vshare.home.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.data.model.ImageInfo;
import com.ai.vshare.dialog.RateDialog;
import com.ai.vshare.events.ShareEventBus;
import com.ai.vshare.events.listener.ShareListener;
import com.ai.vshare.home.RecordActivity;
import com.ai.vshare.home.ShareActivity;
import com.ai.vshare.home.me.filemanager.FileManagerOperateActivity;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.SwofManager;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;

import java.io.File;

/**
 * 左边抽屉布局
 */
public class DrawerLayoutPanelView extends LinearLayout implements View.OnClickListener, ShareListener {
    /**
     * Both view fields are set in onFinishInflate and later updated by onShare.
     */
    TextView nameView;
    private RateDialog scanDialog;

    private ImageView avatarView;

    public DrawerLayoutPanelView(Context context) {
        this(context, null);
    }

    public DrawerLayoutPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.d7).setOnClickListener(this);
        findViewById(R.id.f_).setOnClickListener(this);
        findViewById(R.id.d6).setOnClickListener(this);
        findViewById(R.id.d3).setOnClickListener(this);
        findViewById(R.id.eq).setOnClickListener(this);
        findViewById(R.id.f9).setOnClickListener(this);
        findViewById(R.id.d8).setOnClickListener(this);
        findViewById(R.id.gh).setOnClickListener(this);

        nameView = (TextView) findViewById(R.id.jt);
        avatarView = (ImageView) findViewById(R.id.a6);

        findViewById(R.id.f_).setOnClickListener(this);

        // These locals look up the same views as the fields, so both point to the same widgets.
        TextView nameView = (TextView) findViewById(R.id.jt);
        final ImageView avatarView = (ImageView) findViewById(R.id.a6);

        // The avatar comes from the file stored for the user's id when it exists; otherwise a
        // letter avatar is built from the name.
        UserInfo user = SwofManager.getInstance().getUserInfo();
        nameView.setText(user.name);
        File file = UserInfo.getAvatarFile(user.userId);
        if (file.exists()) {
            avatarView.setImageURI(Uri.fromFile(file));
        } else {
            avatarView.setImageDrawable(UiHelper.getLetterAvatar("M", user.name, AppContextHolder.context));
        }
    }

    @Override
    public final void onShare(ImageInfo dataInfo) {
        nameView.setText(dataInfo.title);
        if (dataInfo.thumbnail != null) {
            avatarView.setImageBitmap(dataInfo.thumbnail);
        } else {
            avatarView.setImageDrawable(UiHelper.getLetterAvatar("M", dataInfo.title, AppContextHolder.context));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is tied to attach and detach, so the bus holds this view only while it is
        // on screen.
        ShareEventBus.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ShareEventBus.removeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.d7: {
                // The dialog is created on the first tap and reused; it is shown only when its
                // inner dialog exists, but the click is logged either way.
                if (scanDialog == null) {
                    scanDialog = new RateDialog(getContext());
                }

                if (scanDialog.dialog != null) {
                    scanDialog.dialog.show();
                }
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "sco";
                builder.send();
                break;
            }
            case R.id.f_: { // profile
                getContext().startActivity(new Intent(getContext(), ProfileActivity.class));
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "head";
                builder.send();
                break;
            }
            case R.id.d6: { // history
                getContext().startActivity(new Intent(getContext(), RecordActivity.class));
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "his";
                builder.send();
                break;
            }
            case R.id.d3: { // file manager
                getContext().startActivity(new Intent(getContext(), FileManagerOperateActivity.class));
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "f_m";
                builder.send();
                break;
            }
            case R.id.eq: { //phone clone
                // Once PhoneCloneActivity has stored this flag, a tap shows a toast instead of
                // reopening the survey; the click is logged in both cases.
                if (PrefsHelper.getBoolean2("keyHasPhoneAnswerd")) {
                    Toast.makeText(getContext(), R.string.br, Toast.LENGTH_SHORT).show();
                } else {
                    getContext().startActivity(new Intent(getContext(), PhoneCloneActivity.class));
                }

                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "p_c";
                builder.send();
                break;
            }
            case R.id.f9: { // private space
                // Same gate as the phone clone entry, using its own flag.
                if (PrefsHelper.getBoolean2("keyHasPrivateAnswerd")) {
                    Toast.makeText(getContext(), R.string.br, Toast.LENGTH_SHORT).show();
                } else {
                    getContext().startActivity(new Intent(getContext(), PrivateSpaceActivity.class));
                }

                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "p_s";
                builder.send();
                break;
            }
            case R.id.d8: { // setting
                getContext().startActivity(new Intent(getContext(), SettingActivity.class));
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "set";
                builder.send();
                break;
            }
            case R.id.gh: { // share
                getContext().startActivity(new Intent(getContext(), ShareActivity.class));
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "me";
                builder.page = "me";
                builder.ckUrl = "s_m";
                builder.send();
                break;
            }
        }

        // Every registered view is handled above, so each click is followed by this close. It runs
        // 200 ms later and only if the direct parent is a DrawerLayout.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParent() instanceof DrawerLayout) {
                    DrawerLayout parent = (DrawerLayout) getParent();
                    // throws IllegalArgumentException when no drawer has this gravity
                    parent.closeDrawer(Gravity.START);
                }
            }
        }, 200);
    }

    /**
     * Assumes the context is an Activity; the cast fails for any other context. The alpha is
     * applied to the whole window.
     */
    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams lp = ((Activity) getContext()).getWindow().getAttributes();
        lp.alpha = alpha;
        ((Activity) getContext()).getWindow().setAttributes(lp);
    }

    /**
     * Returning true consumes every touch that reaches the panel, including on empty areas.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
