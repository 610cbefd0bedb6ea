/*
 * Runs the sending side of a hotspot link: it starts the device's Wi-Fi hotspot through
 * SwofManager, shows a radar wait screen, then shows a QR code for a peer to scan, and removes
 * itself when a device status report arrives. onViewCreated shows the QR code at once when the
 * current hotspot SSID already contains the user token. Otherwise it goes through the
 * write-settings check to showHotspotWait. showHotspotWait starts a timer and polls through
 * handler until no transfer tasks are active, then openHotspot connects and routes each state
 * callback to the QR, failure or closed screens. startTime, connectTime and status are shared
 * across these steps and feed the WaLog statistics and getStatAction.
 */
package com.ai.vshare.home.share.views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.animation.AnimationCallbacks;
import com.ai.vshare.animation.AnimatorBuilder;
import com.ai.vshare.animation.AnimatorPlayer;
import com.ai.vshare.data.model.FileEntry;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.qr.encode.QrEncoder;
import com.ai.vshare.qr.encode.QrPayloadCodec;
import com.ai.vshare.widget.HotspotRadarLayout;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.listener.MessageListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.WifiApUtil;

import java.util.Map;

/**
 * Registers itself as a TransferCallback for its whole lifetime. Among the transfer callbacks only
 * onDeviceStatus does anything; the rest are left empty.
 */
public class HotspotShareFragment extends ShareBaseFragment implements TransferCallback {

    HotspotRadarLayout radarLayout;
    TextView nameText;
    private TextView ssidText;
    ImageButton retryButton;
    private RelativeLayout rootLayout;
    private TextView messageText;
    /**
     * Start of the current hotspot attempt, set by showHotspotWait. Each outcome path logs only
     * while this is above 0 and then resets it to 0, so one attempt gives one ap_ok or ap_fail
     * record even if several callbacks arrive.
     */
    long startTime = 0L;
    /**
     * Time the hotspot came up. onDeviceStatus measures the link time from here, and reports "0"
     * while it is still 0.
     */
    long connectTime = 0L;
    /**
     * Link stage read by getStatAction: 0 while waiting, 1 after the hotspot came up, 2 after a
     * start failure, 3 after the hotspot was closed.
     */
    int status = 0;

    /**
     * Swaps the message in two stages. Over 500 ms the text fades out and slides left by its own
     * left offset. Then the new text and left drawable are set, and 250 ms later the text fades
     * back in while sliding from its right coordinate to 0, about 1250 ms in all. Callers set the
     * drawable's bounds first, since setCompoundDrawables uses the bounds as given.
     */
    private void animateMessage(final CharSequence newMessage,
                                final Drawable drawable) {
        final float distance = messageText.getLeft();
        final long duration = 500;
        AnimatorPlayer
                .createFor(messageText)
                .addFloat("alpha", 1f, 0f)
                .addFloat("translationX", 0f,
                        -distance)
                .setDuration(duration)
                .setEndAction(
                        new AnimationCallbacks.Action() {

                            @Override
                            public void onEnd() {
                                // The text is replaced only after the fade-out has ended, so the
                                // change happens while the view is invisible.
                                messageText.setText(newMessage);
                                messageText.setCompoundDrawables(drawable,
                                        null, null, null);
                                messageText.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        AnimatorPlayer
                                                .createFor(messageText)
                                                .addFloat("alpha", 0f,
                                                        1f)
                                                .addFloat("translationX",
                                                        messageText.getRight(), 0f)
                                                .setDuration(duration).start();
                                    }
                                }, 250);
                            }
                        }).start();
    }

    /**
     * Packs the launch source into the arguments that onViewCreated reads back: true stores "se",
     * false stores "re", and entryKey is stored as given, with "home" used there if it is missing.
     */
    public static HotspotShareFragment newInstance(boolean fromSe, String entryKey) {
        HotspotShareFragment shareFragment = new HotspotShareFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FromPageStat", fromSe ? "se" : "re");
        bundle.putString("key_entry", entryKey);
        shareFragment.setArguments(bundle);
        return shareFragment;
    }

    /**
     * Count of consecutive busy polls in handler; it is reset to 0 only when the limit is reached.
     */
    private int waitCount = 0;

    /**
     * Drives the hotspot start. Message 10 polls every 200 ms while transfers are running
     * and opens the hotspot once it is free. After 30 busy polls (about 6 s) the attempt fails
     * with reason 300.
     */
    Handler handler = new Handler() {
        // Runs on the looper of the thread that created the fragment, since Handler() binds to it;
        // onDestroy removes any pending message 10 and delayed runnables.
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    // Example: with tasks still running, polls 1 to 29 each re-post message 10. On
                    // the 30th poll waitCount reaches 30, is reset, and the failure screen shows.
                    if (LinkedTaskManager.getInstance().activeTasks.size() > 0) {
                        // poll every 200 ms and give up after 30 tries
                        waitCount++;
                        if (waitCount < 30) {
                            handler.sendEmptyMessageDelayed(10, 200L);
                            break;
                        }
                        waitCount = 0;
                        onHotspotFailed(300);
                        break;
                    }
                    // With no active transfer tasks the hotspot is opened at once, even on the
                    // first message.
                    openHotspot();
                    break;
                default:
                    break;
            }
        }

    };
    public String entryKey;

    /**
     * Shows the failure screen for a start attempt, logging the reason code as the error. It is
     * used both when the busy-poll limit is reached (reason 300) and when the connect callback
     * reports state 14 with its own error code.
     */
    private void onHotspotFailed(int reason) {
        status = 2;
        if (startTime > 0L) {
            WaLog.Builder eventStat = new WaLog.Builder();
            eventStat.logType = "event";
            eventStat.module = "link";
            WaLog.Builder eventEntry = eventStat.putExtra("k_e", entryKey);
            eventEntry.action = "ap_fail";
            // Elapsed time in seconds with a fraction, e.g. 3500 ms since startTime gives "3.5".
            eventEntry.time = String.valueOf((System.currentTimeMillis() - startTime) / 1000.0);
            eventEntry.error = String.valueOf(reason);
            eventEntry.page = shareUrl;
            eventEntry.send();
            WaLog.Builder viewStat = new WaLog.Builder();
            viewStat.logType = "view";
            WaLog.Builder viewEntry = viewStat.putExtra("k_e", entryKey);
            viewEntry.module = "link";
            viewEntry.page = "c_fail";
            viewEntry.action = shareUrl;
            viewEntry.time = String.valueOf((System.currentTimeMillis() - startTime) / 1000.0);
            viewEntry.send();
            startTime = 0L;
        }

        // The message change waits 200 ms and then runs its own fade, while the button and view
        // changes below apply at once.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Drawable drawable = getResources().getDrawable(com.ai.vshare.R.drawable.ce);
                drawable.setBounds(0, 0,
                        drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                animateMessage(Html.fromHtml(getResources().getString(
                        com.ai.vshare.R.string.fs)),
                        drawable);
            }
        }, 200);
        // Pill-shaped background in the configured theme color with a 100 dp corner radius. The
        // same style is built in onViewCreated and in the closed-hotspot branch.
        PaintDrawable paintDrawable = new PaintDrawable(
                SwofManager.getInstance().getConfig().color);
        paintDrawable.setCornerRadius(TypedValue
                .applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 100,
                        getResources().getDisplayMetrics()));
        retryButton.setBackgroundDrawable(null);
        retryButton.setBackgroundDrawable(paintDrawable);
        retryButton.setVisibility(View.VISIBLE);
        radarLayout.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        HotspotRadarLayout layout = radarLayout;
        // Hides the QR image that showQrCode may have shown. drawEnabled is set back to true, the
        // reverse of what showQrCode does when it places the code.
        layout.findViewById(com.ai.vshare.R.id.ge)
                .setVisibility(View.GONE);
        layout.drawEnabled = true;
        // Retry starts a fresh attempt through showHotspotWait, which sets startTime again so the
        // next outcome is logged.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showHotspotWait();

                WaLog.Builder clickStat = new WaLog.Builder();
                clickStat.logType = "ck";
                clickStat.module = "link";
                WaLog.Builder clickEntry = clickStat.putExtra("k_e", entryKey);
                clickEntry.page = "c_fail";
                clickEntry.ckUrl = "retry";
                clickEntry.send();
            }
        });
    }

    /**
     * Asks SwofManager to bring up the hotspot for the current user token and reacts to its state
     * callbacks. Callbacks that arrive after the fragment is detached are dropped, because
     * getActivity() is then null and the views and resources below can't be used.
     */
    private void openHotspot() {
        SwofManager.getInstance().connect(UserInfo.buildUserToken(), new MessageListener() {

            @Override
            public void onMessage(int state, String hotspotName, int errorCode) {
                if (getActivity() != null) {
                    if (state == 13) {
                        // hotspot is up
                        connectTime = System.currentTimeMillis();
                        status = 1;
                        // Both success records share one time base, and startTime is cleared
                        // afterwards, so a later state 13 in the same attempt logs neither of them
                        // again.
                        if (startTime > 0L) {
                            WaLog.Builder viewStat = new WaLog.Builder();
                            viewStat.logType = "view";
                            WaLog.Builder viewEntry = viewStat.putExtra("k_e", entryKey);
                            viewEntry.module = "link";
                            viewEntry.page = "c_ok";
                            viewEntry.action = shareUrl;
                            viewEntry.time = String.valueOf((System.currentTimeMillis() - startTime) / 1000.0);
                            viewEntry.send();

                            WaLog.Builder eventStat = new WaLog.Builder();
                            eventStat.logType = "event";
                            eventStat.module = "link";
                            WaLog.Builder eventEntry = eventStat.putExtra("k_e", entryKey);
                            eventEntry.action = "ap_ok";
                            eventEntry.time = String.valueOf((System.currentTimeMillis() - startTime) / 1000.0);
                            eventEntry.page = shareUrl;
                            eventEntry.send();
                            startTime = 0L;
                        }

                        // The QR code and the "waiting" event happen on every state 13 callback,
                        // whether or not startTime was still set.
                        showQrCode();
                        WaLog.Builder waitStat = new WaLog.Builder();
                        waitStat.logType = "event";
                        waitStat.module = "link";
                        WaLog.Builder waitEntry = waitStat.putExtra("k_e", entryKey);
                        waitEntry.action = "waiting";
                        waitEntry.page = shareUrl;
                        waitEntry.send();

                        // Closes an overlay of type 1 or 7 that may still be up; type 7 is the one
                        // showUnsupportedDialog opens.
                        if (OverlayTips.isShowing &&
                                (OverlayTips.getType() == 1 || OverlayTips.getType() == 7)) {
                            OverlayTips.dismiss();
                        }
                    } else if (state == 14) {
                        // hotspot failed to start
                        onHotspotFailed(errorCode);
                    } else if (state == 11) {
                        // hotspot was closed
                        status = 3;
                        // Closed-hotspot screen. It matches onHotspotFailed but uses another
                        // message, leaves drawEnabled and the QR image alone, and its retry logs
                        // no click.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Drawable drawable = getResources().getDrawable(com.ai.vshare.R.drawable.ce);
                                drawable.setBounds(0, 0,
                                        drawable.getMinimumWidth(),
                                        drawable.getMinimumHeight());
                                animateMessage(Html.fromHtml(getResources().getString(
                                        com.ai.vshare.R.string.fr)),
                                        drawable);
                            }
                        }, 200);
                        PaintDrawable paintDrawable = new PaintDrawable(
                                SwofManager.getInstance().getConfig().color);
                        paintDrawable.setCornerRadius(TypedValue
                                .applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP, 100,
                                        getResources().getDisplayMetrics()));
                        retryButton.setBackgroundDrawable(null);
                        retryButton.setBackgroundDrawable(paintDrawable);
                        retryButton.setVisibility(View.VISIBLE);
                        radarLayout.setVisibility(View.GONE);
                        nameText.setVisibility(View.GONE);
                        retryButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showHotspotWait();
                            }
                        });

                        // Logged as ap_fail with error "c_close" only if no other outcome has
                        // already ended this attempt.
                        if (startTime > 0L) {
                            WaLog.Builder failStat = new WaLog.Builder();
                            failStat.logType = "event";
                            failStat.module = "link";
                            WaLog.Builder failEntry = failStat.putExtra("k_e", entryKey);
                            failEntry.action = "ap_fail";
                            failEntry.time = String.valueOf((System.currentTimeMillis() - startTime) / 1000.0);
                            failEntry.error = "c_close";
                            failEntry.page = shareUrl;
                            failEntry.send();
                            startTime = 0L;
                        }
                    } else if (state == 15) {
                        // switching from wifi to hotspot is not supported here
                        showUnsupportedDialog();
                    }
                }
            }
        });
    }

    /**
     * Opens overlay type 7 for state 15. Confirm removes this fragment and closes the overlay. The
     * other action opens the tethering settings and returns false from canDismiss.
     */
    private void showUnsupportedDialog() {
        OverlayTips.showByType(7, getActivity(), new OverlayTips.OverlayCallback() {
            @Override
            public void onViewReady(View layout) {
            }

            @Override
            public void onConfirm() {
                // A removed fragment is destroyed, so onDestroy then stops the transfer and clears
                // any pending handler work.
                getFragmentManager().beginTransaction().remove(HotspotShareFragment.this).commit();
                OverlayTips.dismiss();

                WaLog.Builder clickStat = new WaLog.Builder();
                clickStat.logType = "ck";
                clickStat.module = "link";
                WaLog.Builder clickEntry = clickStat.putExtra("k_e", entryKey);
                clickEntry.ckUrl = "ap_ca_user";
                clickEntry.page = shareUrl;
                clickEntry.send();
            }

            @Override
            public boolean canDismiss() {
                Intent intent = new Intent();
                // Names the settings app's activity directly by package and class. Nothing opens
                // if no such activity is installed or it cannot be started.
                intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is
                    // added above. Both exceptions are swallowed so the click is still logged.
                    AppContextHolder.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                } catch (SecurityException e) {
                }

                WaLog.Builder clickStat = new WaLog.Builder();
                clickStat.logType = "ck";
                clickStat.module = "link";
                WaLog.Builder clickEntry = clickStat.putExtra("k_e", entryKey);
                clickEntry.ckUrl = "ap_st_user";
                clickEntry.page = shareUrl;
                clickEntry.send();
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set here, in onCreate, before this fragment registers for connect events. onDestroy undoes the
        // registration and releases the manager.
        SwofManager.getInstance().transferStarted = true;
        ShareEventDispatcher.getInstance().addTransferListener(this);

    }

    /**
     * Reverses onCreate: it unregisters the listener and stops the transfer. It also drops every
     * pending handler message and runnable, so no poll or delayed message animation runs against a
     * destroyed view, and stops any running message animation.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ShareEventDispatcher.getInstance().removeTransferListener(this);
        SwofManager.getInstance().stopTransfer();
        handler.removeCallbacksAndMessages(null);
        messageText.clearAnimation();
    }


    @Override
    protected int getLayoutRes() {
        return com.ai.vshare.R.layout.bv;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shareUrl = getArguments().getString("FromPageStat", "se");
        entryKey = getArguments().getString("key_entry", "home");

        initLinkButton(view);
        // Screen height minus two stacked dimensions, stored in the inherited dismissY.
        dismissY = (int) (CommonUtils.getScreenHeight() - view.getResources().getDimension(com.ai.vshare.R.dimen.n) - view.getResources().getDimension(com.ai.vshare.R.dimen.u));
        rootLayout = (RelativeLayout) view.findViewById(com.ai.vshare.R.id.be);
        // The root forwards its touches to this fragment, which is an OnTouchListener through
        // ShareBaseFragment.
        rootLayout.setOnTouchListener(this);
        messageText = (TextView) view.findViewById(com.ai.vshare.R.id.co);
        nameText = (TextView) view.findViewById(com.ai.vshare.R.id.cl);
        nameText.setText(SwofManager.getInstance().getConfig().title);
        radarLayout = (HotspotRadarLayout) view.findViewById(com.ai.vshare.R.id.cn);
        retryButton = (ImageButton) view.findViewById(com.ai.vshare.R.id.fz);

        PaintDrawable paintDrawable = new PaintDrawable(SwofManager.getInstance().getConfig().color);
        paintDrawable.setCornerRadius(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        retryButton.setBackgroundDrawable(null);
        retryButton.setBackgroundDrawable(paintDrawable);
        ssidText = (TextView) view.findViewById(com.ai.vshare.R.id.e3);
        ssidText.setText(SwofManager.getInstance().getUserInfo().name);
        WifiConfiguration configuration = WifiApUtil.getHotspotConfig(AppContextHolder.context);
        // True when there is no hotspot config or its SSID lacks the user token. False means the
        // current hotspot already carries this user's token, so the QR code is shown without
        // starting anything.
        boolean connectedToOther = configuration == null || !configuration.SSID.contains(UserInfo.buildUserToken());
        UserInfo userInfo = SwofManager.getInstance().getUserInfo();
        Drawable drawable = UserInfo.getAvatarDrawable(userInfo.avatarIndex,
                userInfo.userId);
        int color = UserInfo.getAvatarColor(userInfo.name, AppContextHolder.context);
        // An avatar drawable is drawn as it is. Without one, a plain circle in the name-derived
        // color is used and the initial letter stays visible.
        if (drawable != null) {
            radarLayout.setDrawable(drawable);
        } else {
            radarLayout.setDrawableNotHideText(new ColorDrawable(color));
        }
        if (!TextUtils.isEmpty(SwofManager.getInstance().getUserInfo().name)) {
            // First letter of the name in upper case, e.g. "user" shows "U". The check above skips
            // a null or empty name, which would make substring throw.
            radarLayout.setShowText(SwofManager.getInstance().getUserInfo().name.substring(0, 1).toUpperCase());
        }
        radarLayout.setCircleColor(color);

        if (!connectedToOther) {
            showQrCode();
        } else {
            messageText.setText(com.ai.vshare.R.string.fq);
            nameText.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            // On API 23 and above the start requires Settings.System.canWrite. Without it, the
            // system write-settings screen for this package opens with request code 112, and
            // onActivityResult continues from there.
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(getActivity())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 112);
            } else {
                // When the hotspot state reads 10 the start is put off by 2000 ms; any other state
                // starts at once.
                if (WifiApUtil.getHotspotState(AppContextHolder.context) == 10) {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showHotspotWait();
                        }
                    }, 2000L);
                } else {
                    showHotspotWait();
                }
            }
        }
    }


    @Override
    public String getPageCategory() {
        return "link";
    }


    /**
     * Resets the screen to the waiting radar and begins a new attempt. startTime is set here, and
     * message 10 starts the busy-task poll that ends in openHotspot or onHotspotFailed(300). It is
     * called on the first start, from both retry buttons, and after write access is granted.
     */
    public void showHotspotWait() {
        messageText.setText(com.ai.vshare.R.string.fq);
        retryButton.setVisibility(View.GONE);
        radarLayout.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.GONE);
        Drawable drawable = getResources().getDrawable(com.ai.vshare.R.drawable.cf);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        messageText.setCompoundDrawables(drawable, null, null, null);
        startTime = System.currentTimeMillis();
        handler.sendEmptyMessage(10);

        WaLog.Builder viewStat = new WaLog.Builder();
        viewStat.logType = "view";
        WaLog.Builder viewEntry = viewStat.putExtra("k_e", entryKey);
        viewEntry.module = "link";
        viewEntry.page = "c_ap";
        viewEntry.action = shareUrl;
        // No time goes with this view record, because the attempt has only just begun.
        viewEntry.time = "";
        viewEntry.send();

        // The ap_start event is logged only below API 26.
        if (Build.VERSION.SDK_INT < 26) {
            WaLog.Builder eventStat = new WaLog.Builder();
            eventStat.logType = "event";
            eventStat.module = "link";
            WaLog.Builder eventEntry = eventStat.putExtra("k_e", entryKey);
            eventEntry.action = "ap_start";
            eventEntry.page = shareUrl;
            eventEntry.send();
        }

    }

    /**
     * Shows the joining QR code. The message animates to the ready text, the name becomes visible,
     * and the bitmap is built off the main thread and then placed in the radar's image view.
     */
    public void showQrCode() {
        final String message = UserInfo.buildUserToken();

        Drawable icon = getResources().getDrawable(com.ai.vshare.R.drawable.cg);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        animateMessage(Html.fromHtml(getResources().getString(com.ai.vshare.R.string.hotspot_qr_ready)), icon);

        WaLog.Builder viewStat = new WaLog.Builder();
        viewStat.logType = "view";
        WaLog.Builder viewEntry = viewStat.putExtra("k_e", entryKey);
        viewEntry.module = "link";
        viewEntry.page = "wait";
        viewEntry.action = shareUrl;
        viewEntry.send();

        retryButton.setVisibility(View.GONE);
        nameText.setVisibility(View.VISIBLE);

        // The payload carries the SSID and the name; the password follows from the SSID.
        FileEntry qrInfo = new FileEntry();
        qrInfo.path = message;
        qrInfo.name = SwofManager.getInstance().getUserInfo().name;
        final String content = QrPayloadCodec.encode(qrInfo);
        // Side of the square bitmap in pixels, taken from a dimension resource on the main thread
        // before the background work starts.
        final int px = (int) (getContext().getResources().getDimension(
                com.ai.vshare.R.dimen.o));
        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                final Bitmap bitmap = QrEncoder.encode(content, px, px);
                // If encoding returns null nothing further happens, and the radar keeps its plain
                // look with no code.
                if (bitmap != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            final HotspotRadarLayout radarLayout1 = radarLayout;
                            final Bitmap bitmap1 = bitmap;
                            // Radar drawing is turned off while the code is visible;
                            // onHotspotFailed turns it back on.
                            radarLayout1.drawEnabled = false;
                            final ImageView iv = (ImageView) radarLayout1.findViewById(com.ai.vshare.R.id.ge);
                            iv.setVisibility(View.VISIBLE);
                            iv.setImageBitmap(bitmap1);

                            AnimatorBuilder animator = AnimatorPlayer.createFor(iv);
                            // Grows the code from 30% to full size on both axes over 1000 ms.
                            float[] xy = {0.3f, 1.0f};
                            animator.addFloat("scaleX", xy);
                            animator.addFloat("scaleY", xy);
                            animator.setDuration(1000).start();
                        }
                    });
                }
            }
        });
    }


    /**
     * While attached, any device status report ends this screen. The fragment removes itself and
     * logs l_ok with the seconds since the hotspot came up, e.g. "12.4" for 12400 ms.
     */
    @Override
    public void onDeviceStatus(boolean send, String ip, Map<String, PeerInfo> connectedClients) {
        if (getActivity() != null) {
            getFragmentManager().beginTransaction().remove(HotspotShareFragment.this).commit();

            WaLog.Builder viewStat = new WaLog.Builder();
            viewStat.logType = "view";
            WaLog.Builder viewEntry = viewStat.putExtra("k_e", entryKey);
            viewEntry.module = "link";
            viewEntry.page = "l_ok";
            viewEntry.action = shareUrl;
            viewEntry.time = connectTime > 0 ? String.valueOf((System.currentTimeMillis() - connectTime) / 1000.0) : "0";
            viewEntry.send();


        }


    }


    @Override
    public void onDeviceFilesUpdated(boolean send, String ip, Map<String, PeerInfo> connectedClients) {
    }


    @Override
    public void onFilesLoaded(Map<String, PeerInfo> wifiClients) {
    }

    @Override
    public void onConnectionResult(boolean result, int error, String ip) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request 112 on API 23 and above is handled. If write access is still denied nothing
        // restarts, and the wait message set in onViewCreated stays.
        if (Build.VERSION.SDK_INT >= 23 && requestCode == 112) {
            if (Settings.System.canWrite(getActivity())) {
                showHotspotWait();
            }
        }
    }

    @Override
    public void onProgress(int fid, int progress) {
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onFileStatus(int failed, int total, int progress, String path) {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onEnabledChanged(boolean cancel) {
    }

    /**
     * Maps status to a stage name, defaulting to "c_ap" while no outcome has been recorded.
     */
    @Override
    public String getStatAction() {
        String event = "c_ap";
        switch (status) {
            case 1:
                event = "c_ok";
                break;
            case 2:
                event = "c_fail";
                break;
            case 3:
                event = "c_close";
                break;
        }
        return event;
    }

    /**
     * Returns the entry key read from the arguments, which stays null until onViewCreated has run.
     */
    @Override
    public String getStatPage() {
        return entryKey;
    }
}
