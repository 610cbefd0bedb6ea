/*
 * Runs a screen that finds nearby peers advertising a Wi-Fi hotspot, joins one and sends a stats
 * event at each step. After the view is set up, control goes one of two ways. Either startScan
 * runs, and its LoadListener callbacks fill the device row through showDevices, or connectTo runs
 * at once because a WifiConfig was passed in the arguments. connectTo shows the connecting
 * animation, may ask SwofManager to join the peer's access point, and posts a timeout. The outcome
 * comes back through onDeviceStatus, onConnectionResult or connectTimeoutTask, each of which sets
 * the state field that getStatAction reports.
 */
package com.ai.vshare.home.share.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.animation.AnimationCallbacks;
import com.ai.vshare.animation.AnimatorPlayer;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.qr.activity.CaptureActivity;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.widget.HotspotRadarLayout;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.LoadListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;
import com.dorrorex.model.WifiConfig;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.WifiApUtil;
import com.dorrorex.wifi.WifiApManager;
import com.dorrorex.wifi.WifiScanThread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own TransferCallback. Only onDeviceStatus and onConnectionResult do work;
 * the other callback overrides are empty.
 */
public class HotspotConnectFragment extends ShareBaseFragment implements TransferCallback {
    public static final String TAG = HotspotConnectFragment.class.getSimpleName();
    /**
     * Horizontal margin in pixels on each side of a device item. onCreate sets it to 20dp, and
     * showDevices may narrow it on crowded screens. The narrowed value stays in the field for
     * later calls.
     */
    public int itemGap;
    public String entryKey;
    View textContainer;
    TextView statusText;
    private View scanPanel;
    private RelativeLayout connectingLayout;
    private View waveBarB;
    private View waveBarC;
    private View waveBarA;
    private View waveBarD;
    private HotspotRadarLayout radarLayout;
    private TextView ssidText;
    private ImageButton retryButton;
    private RelativeLayout rootLayout;
    private HorizontalScrollView deviceScroll;
    private LinearLayout deviceList;
    private ValueAnimator waveAnimatorA;
    private ValueAnimator waveAnimatorB;
    private WifiManager wifiManager;
    private Handler uiHandler = new Handler();
    /**
     * Milliseconds between connectTo and connectTimeoutTask. This is 20 seconds normally and 60
     * seconds when Build.BRAND is DOOV.
     */
    private final int CONNECT_TIMEOUT_MS = 20000;
    private final int DOOV_CONNECT_TIMEOUT_MS = 60000;
    /**
     * Current screen phase, read by getStatAction. onStart resets it, and the scan, connect,
     * timeout and failure paths move it on.
     */
    private int state = State.SCANNING;
    /**
     * Filled from the "specific_utdid" argument. When it is set, only the peer with this utdid is
     * shown, and that peer is clicked automatically. newInstance never sets it, so it is null by
     * default.
     */
    private String targetUtdid = null;
    /**
     * Posted by connectTo and removed by onConnectionResult, onDeviceStatus and onDestroy, so it
     * only runs if neither callback arrived within the delay. Each branch updates the UI and then
     * sends two failure events.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // With Wi-Fi disabled, state is left as it was, so getStatAction does not report
            // "l_tout" for this case.
            if (!wifiManager.isWifiEnabled()) {
                retryButton.setVisibility(View.VISIBLE);
                radarLayout.setVisibility(View.GONE);
                ssidText.setVisibility(View.GONE);
                deviceScroll.setVisibility(View.GONE);
                connectingLayout.setVisibility(View.GONE);
                showStatusWithAnimation(R.string.hx);
                // Time is measured from the "ConnectWifi" start mark. A result of -1 or less ends
                // the task after the UI change, with no events sent.
                long duration = CommonUtils.getElapsedTime("ConnectWifi", System.currentTimeMillis());
                if (duration <= -1) {
                    return;
                }
                // Both events carry the error "wfNoPer". The first formats the duration with
                // formatDuration. The second gives it in seconds as a float, so 2500 ms becomes
                // "2.5".
                WaLog.Builder timeoutLog = new WaLog.Builder();
                timeoutLog.logType = "event";
                timeoutLog = timeoutLog.putExtra("k_e", entryKey);
                timeoutLog.module = "t_ling";
                timeoutLog.action = "t_lin_fail";
                timeoutLog = timeoutLog.putExtra("klt", AppConfig.linkType);
                timeoutLog.error = "wfNoPer";
                timeoutLog.time = CommonUtils.formatDuration(duration);
                timeoutLog.send();
                WaLog.Builder failLog = new WaLog.Builder();
                failLog.logType = "event";
                failLog.module = "link";
                failLog = failLog.putExtra("k_e", entryKey);
                failLog.action = "link_fail";
                failLog = failLog.putExtra("klt", AppConfig.linkType);
                failLog.error = "wfNoPer";
                failLog.time = String.valueOf(duration / 1000F);
                failLog.page = "se";
                failLog.send();
            } else {
                // This value makes getStatAction return "l_tout".
                state = State.TIMEOUT;
                // Unlike the Wi-Fi-off branch, the device row is shown again, so the user can tap
                // a peer to try once more.
                connectingLayout.setVisibility(View.GONE);
                deviceScroll.setVisibility(View.VISIBLE);
                showStatusWithAnimation(R.string.fn);
                long duration = CommonUtils.getElapsedTime("ConnectWifi", System.currentTimeMillis());
                if (duration <= -1) {
                    return;
                }
                // Same pair of events as the Wi-Fi-off branch, but with error "115".
                WaLog.Builder timeoutLog = new WaLog.Builder();
                timeoutLog.logType = "event";
                timeoutLog = timeoutLog.putExtra("k_e", entryKey);
                timeoutLog.module = "t_ling";
                timeoutLog.action = "t_lin_fail";
                timeoutLog = timeoutLog.putExtra("klt", AppConfig.linkType);
                timeoutLog.error = "115";
                timeoutLog.time = CommonUtils.formatDuration(duration);
                timeoutLog.send();
                WaLog.Builder failLog = new WaLog.Builder();
                failLog.logType = "event";
                failLog.module = "link";
                failLog = failLog.putExtra("k_e", entryKey);
                failLog.action = "link_fail";
                failLog = failLog.putExtra("klt", AppConfig.linkType);
                failLog.error = "115";
                failLog.time = String.valueOf(duration / 1000F);
                failLog.page = "se";
                failLog.send();
            }
        }
    };
    /**
     * Width in pixels of one device item: 80dp rounded to the nearest pixel in onCreate.
     */
    public int itemWidth;

    public HotspotConnectFragment() {
    }

    /**
     * Sets only these two arguments. "FromPageStat" becomes shareUrl in onViewCreated: "se" for a
     * sender, otherwise "re".
     */
    public static HotspotConnectFragment newInstance(boolean isSender, String entryKey) {
        HotspotConnectFragment fragment = new HotspotConnectFragment();
        Bundle bundle = new Bundle();
        bundle.putString("FromPageStat", isSender ? "se" : "re");
        bundle.putString("key_entry", entryKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, stats go back to reporting "scaning" until a later
        // callback changes state.
        state = State.SCANNING;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.33125, 80dp is
        // 106.5, giving 107 px, and 20dp is 26.625, giving 27 px.
        itemWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()) + 0.5);
        itemGap = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()) + 0.5);
        // Registers for connection callbacks. It is removed again in onDestroy(), so callbacks only
        // reach this fragment between onCreate() and onDestroy().
        ShareEventDispatcher.getInstance().addTransferListener(this);
        // Resets the shared manager state; onDestroy() checks for state 1 to decide whether to report
        // connect time.
        SwofManager.getInstance().state = 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops SwofManager's work first. Connect time is reported only when the manager state is
        // 1, and that state then becomes 4.
        SwofManager.getInstance().stopAll();
        if (SwofManager.getInstance().state == 1) {
            SwofManager.getInstance().state = 4;
            CommonUtils.reportWifiConnectTime();
        }
        ShareEventDispatcher.getInstance().removeTransferListener(this);
        // Both animators are created only inside connectTo's layout listener, so they are null if
        // no connection was started.
        if (waveAnimatorA != null && waveAnimatorA.isRunning()) {
            waveAnimatorA.cancel();
        }
        if (waveAnimatorB != null && waveAnimatorB.isRunning()) {
            waveAnimatorB.cancel();
        }
        // Drops a pending connectTimeoutTask and any first step of showStatusWithAnimation that is
        // still queued on uiHandler.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.a7;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // shareUrl defaults to "re" and entryKey to "home" when the arguments lack them. Both go
        // into almost every stats event below.
        shareUrl = getArguments().getString("FromPageStat", "re");
        entryKey = getArguments().getString("key_entry", "home");
        targetUtdid = getArguments().getString("specific_utdid", null);
        // A WifiConfig stored under "connect_info" skips the scan and connects straight to that
        // peer. A value of any other type is ignored.
        Serializable connectInfo = getArguments().getSerializable("connect_info");
        WifiConfig selected = null;
        if (connectInfo instanceof WifiConfig) {
            selected = (WifiConfig) connectInfo;
        }
        initLinkButton(view);
        // dismissY, a base-class field, is the screen height minus the two dimension resources
        // R.dimen.ai and R.dimen.u.
        dismissY = (int) (CommonUtils.getScreenHeight() -
                view.getResources().getDimension(R.dimen.ai) -
                view.getResources().getDimension(R.dimen.u));
        rootLayout = (RelativeLayout) view.findViewById(R.id.ff);
        // The fragment handles touches on the root layout itself, and onClick below handles the
        // R.id.g8 view.
        rootLayout.setOnTouchListener(this);
        statusText = (TextView) view.findViewById(R.id.co);
        textContainer = view.findViewById(R.id.j3);
        deviceScroll = (HorizontalScrollView) view.findViewById(R.id.cm);
        deviceList = (LinearLayout) view.findViewById(R.id.fg);
        connectingLayout = (RelativeLayout) view.findViewById(R.id.ba);
        radarLayout = (HotspotRadarLayout) view.findViewById(R.id.cn);
        scanPanel = view.findViewById(R.id.ga);
        ((TextView) view.findViewById(R.id.g8)).setOnClickListener(this);
        UserInfo userInfo = SwofManager.getInstance().getUserInfo();
        // With no avatar drawable, the radar shows the user's first letter, upper-cased, on a
        // color taken from the name. An empty name leaves the circle without a letter.
        Drawable drawable = UserInfo.getAvatarDrawable(userInfo.avatarIndex, userInfo.userId);
        if (drawable == null) {
            if (!TextUtils.isEmpty(userInfo.name)) {
                radarLayout.setShowText(userInfo.name.substring(0, 1).toUpperCase());
            }
            radarLayout.setCircleColor(UserInfo.getAvatarColor(userInfo.name, AppContextHolder.context));
        } else {
            radarLayout.setDrawable(drawable);
        }
        ssidText = (TextView) view.findViewById(R.id.e4);
        retryButton = (ImageButton) view.findViewById(R.id.fz);
        // The retry button is filled with the configured theme color and given a 100dp corner
        // radius, which rounds its ends.
        PaintDrawable paintDrawable = new PaintDrawable(SwofManager.getInstance().getConfig().color);
        paintDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
        retryButton.setBackgroundDrawable(null);
        retryButton.setBackgroundDrawable(paintDrawable);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
                WaLog.Builder retryLog = new WaLog.Builder();
                retryLog.logType = "ck";
                retryLog.module = "link";
                retryLog = retryLog.putExtra("k_e", entryKey);
                retryLog.action = shareUrl;
                retryLog.page = "l_fail";
                retryLog.ckUrl = "retry";
                retryLog.send();
            }
        });
        // Reset before any connection starts from this screen.
        SwofManager.getInstance().transferStarted = false;
        // If this device's own hotspot is on, it must be turned off. From API 26, an overlay tip
        // sends the user to the tethering settings. On older versions the hotspot is disabled
        // directly on a worker thread.
        if (WifiApManager.isApEnabledFrom(AppContextHolder.context)) {
            if (Build.VERSION.SDK_INT > 25) {
                OverlayTips.showByType(4, getActivity(), new OverlayTips.OverlayCallback() {
                    @Override
                    public void onViewReady(View view) {

                    }

                    @Override
                    public void onConfirm() {
                        // Confirming the tip closes this screen instead of going on.
                        getFragmentManager().beginTransaction().remove(HotspotConnectFragment.this).commit();
                    }

                    @Override
                    public boolean canDismiss() {
                        final Intent intent = new Intent();
                        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
                        AppContextHolder.context.startActivity(intent);
                        // Returning false keeps the tip open while the settings screen is in
                        // front; onResume() dismisses it once the hotspot is off.
                        return false;
                    }
                });
            } else {
                ThreadUtils.runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        WifiApUtil.disableHotspot(AppContextHolder.context);
                    }
                });
            }
        }
        // Both paths below start from this status text. The direct-connect path then replaces it
        // with R.string.fv through showEmptyState.
        statusText.setText(R.string.fx);
        if (selected == null) {
            startScan();
            WaLog.Builder viewLog = new WaLog.Builder();
            viewLog.logType = "view";
            viewLog.module = "link";
            viewLog = viewLog.putExtra("k_e", entryKey);
            viewLog.page = "scaning";
            viewLog.action = shareUrl;
            viewLog.time = "";
            viewLog.send();
        } else {
            // The single peer is wrapped in a list so showDevices can draw it. connectTo then
            // hides the row at once and connects without the text animation.
            ArrayList<WifiConfig> list = new ArrayList<>(1);
            list.add(selected);
            showDevices(list);
            showEmptyState(false);
            connectTo(selected, false);
        }
        // Only connectTimeoutTask reads wifiManager, and it runs at least 20 seconds after
        // connectTo. So setting it here, after the connectTo call above, is still in time.
        if (wifiManager == null && null != AppContextHolder.context) {
            wifiManager = (WifiManager) AppContextHolder.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
    }

    @Override
    public String getPageCategory() {
        return "link";
    }

    /**
     * Puts back the radar view with this user's name and starts a scan; the retry button calls
     * this again. The "scanAp" mark set at the end is what the LoadListener callbacks measure
     * their duration from.
     */
    public void startScan() {
        retryButton.setVisibility(View.GONE);
        statusText.setText(R.string.fx);
        radarLayout.setVisibility(View.VISIBLE);
        ssidText.setVisibility(View.VISIBLE);
        scanPanel.setVisibility(View.VISIBLE);
        connectingLayout.setVisibility(View.GONE);
        deviceScroll.setVisibility(View.GONE);
        ssidText.setText(SwofManager.getInstance().getUserInfo().name);
        SwofManager.getInstance().startScanning(new LoadListener() {
                                                    @Override
                                                    public void onLoadStarted() {
                                                        // This callback is handled as a failed scan: state
                                                        // becomes SCAN_FAIL, R.string.fu is animated in and
                                                        // retry is shown. A find_fail event is sent only
                                                        // when the elapsed time is positive.
                                                        state = State.SCAN_FAIL;
                                                        showStatusWithAnimation(R.string.fu);
                                                        retryButton.setVisibility(View.VISIBLE);
                                                        long duration = CommonUtils.getElapsedTime("scanAp", System.currentTimeMillis());
                                                        if (duration > 0) {
                                                            WaLog.Builder failLog = new WaLog.Builder();
                                                            failLog.logType = "event";
                                                            failLog.module = "link";
                                                            failLog = failLog.putExtra("k_e", entryKey);
                                                            failLog.action = "find_fail";
                                                            failLog.time = String.valueOf(duration / 1000F);
                                                            failLog.page = shareUrl;
                                                            failLog.send();
                                                        }
                                                    }

                                                    @Override
                                                    public void onLoaded(List<WifiConfig> list) {
                                                        // Results that arrive after the fragment has been
                                                        // detached are dropped.
                                                        if (getActivity() == null) {
                                                            return;
                                                        }
                                                        // With a target utdid, a result list that lacks that
                                                        // peer is ignored completely. The radar keeps
                                                        // showing and state does not change.
                                                        if (!TextUtils.isEmpty(targetUtdid) && null != list) {
                                                            boolean hasDevice = false;
                                                            for (WifiConfig wifiConfig : list) {
                                                                if (wifiConfig.utdid.equals(targetUtdid)) {
                                                                    hasDevice = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!hasDevice) {
                                                                return;
                                                            }
                                                        }
                                                        // Results that arrive while a connection attempt is
                                                        // showing are ignored, so they cannot replace the
                                                        // connecting layout.
                                                        if (connectingLayout.getVisibility() == View.VISIBLE) {
                                                            return; // already prepared for connecting
                                                        }
                                                        state = State.SCAN_FINISHED;
                                                        // No peers found: only the retry button and
                                                        // R.string.ft are left, and a find_zero event is
                                                        // logged.
                                                        if (list.isEmpty()) {
                                                            retryButton.setVisibility(View.VISIBLE);
                                                            radarLayout.setVisibility(View.GONE);
                                                            ssidText.setVisibility(View.GONE);
                                                            deviceScroll.setVisibility(View.GONE);
                                                            showStatusWithAnimation(R.string.ft);
                                                            long duration = CommonUtils.getElapsedTime("scanAp", System.currentTimeMillis());
                                                            if (duration > 0) {
                                                                WaLog.Builder zeroLog = new WaLog.Builder();
                                                                zeroLog.logType = "event";
                                                                zeroLog.module = "link";
                                                                zeroLog = zeroLog.putExtra("k_e", entryKey);
                                                                zeroLog.action = "find_zero";
                                                                zeroLog.time = String.valueOf(duration / 1000F);
                                                                zeroLog.page = shareUrl;
                                                                zeroLog.send();
                                                            }
                                                        } else {
                                                            WaLog.Builder waitLog = new WaLog.Builder();
                                                            waitLog.logType = "view";
                                                            waitLog = waitLog.putExtra("k_e", entryKey);
                                                            waitLog.module = "link";
                                                            waitLog.page = "wait";
                                                            waitLog.action = shareUrl;
                                                            waitLog.send();
                                                            if (connectingLayout.getVisibility() != View.VISIBLE) {
                                                                deviceScroll.setVisibility(View.VISIBLE);
                                                            }
                                                            // Switches to the list layout with an animated
                                                            // status, then fills the row with the peers.
                                                            showEmptyState(true);
                                                            showDevices(list);
                                                            long duration = CommonUtils.getElapsedTime("scanAp", System.currentTimeMillis());
                                                            if (duration > 0) {
                                                                WaLog.Builder findLog = new WaLog.Builder();
                                                                findLog.logType = "event";
                                                                findLog.module = "link";
                                                                findLog = findLog.putExtra("k_e", entryKey);
                                                                findLog.action = "find";
                                                                // The count is the full result size, even when
                                                                // targetUtdid limits the row to one item.
                                                                findLog = findLog.setCount(list.size());
                                                                findLog.time = String.valueOf(duration / 1000F);
                                                                findLog.page = shareUrl;
                                                                findLog.send();
                                                            }
                                                        }
                                                    }
                                                }
        );
        WaLog.Builder scanLog = new WaLog.Builder();
        scanLog.logType = "event";
        scanLog.module = "link";
        scanLog = scanLog.putExtra("k_e", entryKey);
        scanLog.action = "scaning";
        scanLog.page = shareUrl;
        scanLog.send();
        // Start mark that the LoadListener callbacks read through getElapsedTime("scanAp").
        CommonUtils.markStartTime("scanAp", System.currentTimeMillis());
    }

    /**
     * Switches from the radar to the list layout. The radar, name and retry button are hidden and
     * the scan panel is shown. R.string.fv is set either through the slide animation or at once.
     */
    private void showEmptyState(boolean animation) {
        radarLayout.setVisibility(View.GONE);
        ssidText.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        scanPanel.setVisibility(View.VISIBLE);
        if (animation) {
            showStatusWithAnimation(R.string.fv);
        } else {
            statusText.setText(getResources().getString(R.string.fv));
        }
    }

    /**
     * Rebuilds deviceList from the list. An empty list or a detached fragment leaves the row as it
     * was. Each item is itemWidth wide with itemGap on both sides. When the total is narrower than
     * the screen, the first item gets extra left margin so the row is centered.
     */
    private void showDevices(final List<WifiConfig> list) {
        if (list.isEmpty()) {
            return;
        }
        if (getActivity() == null) {
            new StringBuilder(" getActivity() == null ").append(AppContextHolder.context);
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        int count = list.size();
        int screenWidth = CommonUtils.getScreenWidth();
        // The gap is narrowed only for four or more peers on a screen too narrow for three items
        // and seven gaps. At density 3 on a 1080 px screen: 240*3 + 60*7 = 1140 > 1080, so itemGap
        // becomes 12dp, which is 36 px.
        if (count >= 4 && itemWidth * 3 + itemGap * 7 > screenWidth) {
            if (getResources().getDisplayMetrics().density <= 1.5) {
                itemGap = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()) + 0.5);
            } else {
                itemGap = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()) + 0.5);
            }
        }
        // Centering example at density 2 with four peers on a 1080 px screen: 160*4 + 40*4*2 = 960
        // < 1080. Scrolling is off, leftMargin is (1080-960)/2 = 60, and the first item's left
        // margin is 100.
        int contentWidth = itemWidth * count + itemGap * count * 2;
        boolean scrollEnabled = true;
        int leftMargin = 0;
        if (contentWidth < screenWidth) {
            scrollEnabled = false;
            leftMargin = (screenWidth - itemWidth * count - itemGap * count * 2) / 2;
        }
        deviceList.removeAllViews();
        PeerInfo mine = SwofManager.getInstance().remoteDevice;
        for (int i = 0; i < count; i++) {
            final WifiConfig config = list.get(i);
            // With a target utdid, every other peer is skipped, so at most one item is added.
            if (!TextUtils.isEmpty(targetUtdid) && !targetUtdid.equals(config.utdid)) {
                continue;
            }
            View view = inflater.inflate(R.layout.c1, null);
            deviceList.addView(view);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (!scrollEnabled && i == 0) {
                params.leftMargin = itemGap + leftMargin;
            } else {
                params.leftMargin = itemGap;
            }
            params.rightMargin = itemGap;
            params.width = itemWidth;
            view.setLayoutParams(params);
            bindDeviceView(view, config);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WaLog.Builder clickLog = new WaLog.Builder();
                    clickLog.logType = "ck";
                    clickLog.module = "link";
                    clickLog.action = shareUrl;
                    clickLog = clickLog.putExtra("k_e", entryKey);
                    clickLog.page = "scaning";
                    clickLog.ckUrl = "cho";
                    clickLog.send();
                    connectTo(config, true);
                }
            });
            // The matching item is clicked at once, which logs the choice and runs connectTo with
            // animation. The loop stops there.
            if (!TextUtils.isEmpty(targetUtdid)) {
                view.performClick();
                break;
            }
        }
    }

    /**
     * Switches to the connecting layout and sets up the wave animation once layout has run. Only
     * when config.ip equals ShareConfig.hostIp does it ask SwofManager to join the peer and set
     * CONNECTING. In every case it marks "connectAp" and posts connectTimeoutTask. animate chooses
     * between the slide animation and setting the status text directly.
     */
    public void connectTo(final WifiConfig config, boolean animate) {
        WaLog.Builder linkLog = new WaLog.Builder();
        linkLog.logType = "event";
        linkLog.module = "link";
        linkLog.action = "ling";
        linkLog = linkLog.putExtra("klt", AppConfig.linkType).putExtra("k_e", entryKey);
        linkLog.page = shareUrl;
        linkLog.send();
        deviceScroll.setVisibility(View.GONE);
        scanPanel.setVisibility(View.GONE);
        connectingLayout.setVisibility(View.VISIBLE);
        radarLayout.setVisibility(View.GONE);
        ssidText.setVisibility(View.GONE);
        // The bar positions need a laid-out view, so setup waits for the next global layout. The
        // listener removes itself first so setup runs only once. Below API 16 only the older
        // removal method exists.
        connectingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    connectingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    connectingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                
                waveBarA = connectingLayout.findViewById(R.id.go);
                waveBarC = connectingLayout.findViewById(R.id.gq);
                waveBarB = connectingLayout.findViewById(R.id.gp);
                waveBarD = connectingLayout.findViewById(R.id.gr);
                // Bars A and B take their color from CommonUtils.emptyArray at SwofManager's
                // errorCount, and bars C and D at the peer's colorIndex.
                waveBarA.setBackgroundColor(getResources().getColor(CommonUtils.emptyArray[SwofManager.getInstance().errorCount]));
                waveBarB.setBackgroundColor(getResources().getColor(CommonUtils.emptyArray[SwofManager.getInstance().errorCount]));
                waveBarC.setBackgroundColor(getResources().getColor(CommonUtils.emptyArray[config.colorIndex]));
                waveBarD.setBackgroundColor(getResources().getColor(CommonUtils.emptyArray[config.colorIndex]));

                // Over one cycle, A and B move from 0 to endX + startX and C and D move from endX
                // to -startX. With startX at 20dp and endX at 40dp, fraction 0.5 puts A at 30dp
                // and C at 10dp.
                final int startX = CommonUtils.dpToPx(20), endX = CommonUtils.dpToPx(40);
                waveBarA.setX(-startX);
                waveBarC.setX(endX);
                waveBarB.setX(-startX);
                waveBarD.setX(endX);
                // Repeats without end until onDestroy cancels it. Each start and repeat snaps the
                // bars back to their starting offsets.
                waveAnimatorA = ValueAnimator.ofFloat(0, 1);
                waveAnimatorA.setRepeatCount(ValueAnimator.INFINITE);
                waveAnimatorA.setDuration(1500);
                waveAnimatorA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        waveBarA.setX((endX + startX) * animation.getAnimatedFraction());
                        waveBarC.setX(endX - (endX + startX) * animation.getAnimatedFraction());
                    }
                });
                waveAnimatorA.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        waveBarA.setX(-startX);
                        waveBarC.setX(endX);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        waveBarA.setX(-startX);
                        waveBarC.setX(endX);
                    }
                });
                waveAnimatorB = ValueAnimator.ofFloat(0, 1);
                waveAnimatorB.setRepeatCount(ValueAnimator.INFINITE);
                waveAnimatorB.setDuration(1500);
                waveAnimatorB.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        waveBarB.setX((endX + startX) * animation.getAnimatedFraction());
                        waveBarD.setX(endX - (endX + startX) * animation.getAnimatedFraction());
                    }
                });
                waveAnimatorB.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        waveBarB.setX(-startX);
                        waveBarD.setX(endX);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        waveBarB.setX(-startX);
                        waveBarD.setX(endX);
                    }
                });
                waveAnimatorA.start();
            }
        });
        // The left item shows this user (null config) and the right item shows the chosen peer.
        bindDeviceView(connectingLayout.findViewById(R.id.ea), null);
        bindDeviceView(connectingLayout.findViewById(R.id.em), config);
        // Any earlier timeout is removed inside this branch before the new join, so only the
        // latest attempt is timed. If the IP does not match, state stays as it was and only the
        // new timeout is posted.
        if (config.ip.equals(com.dorrorex.ShareConfig.hostIp)) {
            if (animate) {
                showStatusWithAnimation(R.string.fp);
            } else {
                statusText.setText(getResources().getString(R.string.fp));
            }
            uiHandler.removeCallbacks(connectTimeoutTask);
            // Passes the peer's SSID, port and utdid taken from the scan result.
            SwofManager.getInstance().connectToWifiAp(config.ssid, "", config.port, config.utdid);
            state = State.CONNECTING;
        }
        CommonUtils.markStartTime("connectAp", System.currentTimeMillis());
        // DOOV devices get 60 seconds instead of 20 before the timeout fires.
        if (Build.BRAND.equalsIgnoreCase("DOOV")) {
            uiHandler.postDelayed(connectTimeoutTask, DOOV_CONNECT_TIMEOUT_MS);
        } else {
            uiHandler.postDelayed(connectTimeoutTask, CONNECT_TIMEOUT_MS);
        }

    }

    /**
     * Fills one avatar item. A null config shows this user, using the local unique id; otherwise
     * it shows the peer from the config. Without an avatar drawable, the item shows a round color
     * fill from the name plus the name's first letter, upper-cased.
     */
    private void bindDeviceView(View view, WifiConfig config) {
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.ce);
        TextView circleText = (TextView) view.findViewById(R.id.gk);
        TextView deviceNameLabel = (TextView) view.findViewById(R.id.e3);
        Drawable drawable;
        int avatarId;
        String utdid;
        String name;
        if (config == null) {
            avatarId = SwofManager.getInstance().getUserInfo().avatarIndex;
            utdid = CommonUtils.getUniqueId();
            name = SwofManager.getInstance().getUserInfo().name;
        } else {
            avatarId = config.avatarIndex;
            utdid = config.utdid;
            name = config.name;
        }
        drawable = UserInfo.getAvatarDrawable(avatarId, utdid);
        Drawable background = drawable;
        if (drawable == null) {
            PaintDrawable paintDrawable = new PaintDrawable(UserInfo.getAvatarColor(name, view.getContext()));
            paintDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics()));
            background = paintDrawable;
        }
        layout.setBackgroundDrawable(background);
        deviceNameLabel.setText(name);
        if (drawable == null) {
            circleText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(name)) {
                circleText.setText(name.substring(0, 1).toUpperCase());
            }
        } else {
            circleText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeviceStatus(boolean isSender, String info, Map<String, PeerInfo> fileListInfo) {
        // Any device status while attached ends this screen. The timeout is cancelled and the
        // fragment removes itself before the success events are sent.
        if (getActivity() == null) {
            return;
        }
        uiHandler.removeCallbacks(connectTimeoutTask);
        getFragmentManager().beginTransaction().remove(this).commit();
        long duration = CommonUtils.getElapsedTime("connectAp", System.currentTimeMillis());
        // Success events are sent only when a "connectAp" start mark yields a duration above -1.
        // The duration is in seconds as a double, so 1800 ms becomes "1.8".
        if (duration > -1) {
            WaLog.Builder okViewLog = new WaLog.Builder();
            okViewLog.logType = "view";
            okViewLog = okViewLog.putExtra("k_e", entryKey);
            okViewLog.module = "link";
            okViewLog.page = "l_ok";
            okViewLog.action = shareUrl;
            okViewLog.time = String.valueOf(duration / 1000.0);
            okViewLog.send();
            PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
            // The literal string "null" is logged as peerId when no remote device is known.
            String utdid = "null";
            if (peerInfo != null) {
                utdid = peerInfo.utdid;
            }
            WaLog.Builder okLog = new WaLog.Builder();
            okLog.logType = "event";
            okLog.module = "link";
            okLog = okLog.putExtra("k_e", entryKey);
            okLog.action = "link_ok";
            okLog = okLog.putExtra("peerId", utdid);
            okLog = okLog.putExtra("klt", AppConfig.linkType);
            okLog.time = String.valueOf(duration / 1000.0);
            // Here isSender maps to "re" and a receiver to "se", the opposite of the mapping in
            // newInstance.
            okLog.page = isSender ? "re" : "se";
            okLog.send();
        }
    }

    @Override
    public void onDeviceFilesUpdated(boolean success, String id, Map<String, PeerInfo> map) {
    }

    @Override
    public void onProgress(int fid, int percent) {
    }

    @Override
    public void onFilesLoaded(Map<String, PeerInfo> map) {
    }

    @Override
    public void onConnectionResult(boolean success, int code, String ssid) {
        // Resumes the scan thread and puts back the list layout, so the user can pick a peer
        // again.
        WifiScanThread.resumeScan();
        uiHandler.removeCallbacks(connectTimeoutTask);
        connectingLayout.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        scanPanel.setVisibility(View.VISIBLE);
        deviceScroll.setVisibility(View.VISIBLE);
        // Codes 112, 113, 114, 101 and 100 each map to their own message. Code 101 uses the same
        // text as the Wi-Fi-on timeout. Any other code falls back to connect_failed.
        if (code == 112) {
            showStatusWithAnimation(R.string.connect_too_many);
        } else if (code == 113) {
            showStatusWithAnimation(R.string.hb);
        } else if (code == 114) {
            showStatusWithAnimation(R.string.hc);
        } else if (code == 101) {
            showStatusWithAnimation(R.string.fn);
        } else if (code == 100) {
            showStatusWithAnimation(R.string.fm);
        } else {
            showStatusWithAnimation(R.string.connect_failed);
        }
        // Set after the message is queued, so getStatAction reports "l_fail" straight away.
        state = State.CONNECT_FAIL;

        long duration = CommonUtils.getElapsedTime("connectAp", System.currentTimeMillis());
        if (duration > -1) {
            WaLog.Builder failLog = new WaLog.Builder();
            failLog.logType = "event";
            failLog.module = "link";
            failLog = failLog.putExtra("k_e", entryKey);
            failLog.action = "link_fail";
            failLog = failLog.putExtra("klt", AppConfig.linkType);
            failLog.error = String.valueOf(code);
            failLog.time = String.valueOf(duration / 1000.0);
            failLog.page = shareUrl;
            failLog.send();
        }
    }

    /**
     * Swaps the status text with a slide. After 200 ms on uiHandler, the container fades and
     * slides out over 500 ms. The text is then set, and 250 ms later the container slides back in
     * over 500 ms. The new text appears about 700 ms after the call, and the whole change ends
     * about 1450 ms after it. Each call runs its own sequence.
     */
    private void showStatusWithAnimation(final int res) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final CharSequence text = getResources().getString(res);
                AnimatorPlayer.createFor(textContainer)
                        .addFloat("alpha", 1, 0)
                        .addFloat("translationX", 0, -textContainer.getLeft())
                        .setDuration(500)
                        .setEndAction(new AnimationCallbacks.Action() {
                            @Override
                            public void onEnd() {
                                statusText.setText(text);
                                statusText.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnimatorPlayer.createFor(textContainer)
                                                .addFloat("alpha", 0, 1)
                                                .addFloat("translationX", textContainer.getRight(), 0)
                                                .setDuration(500)
                                                .start();
                                    }
                                }, 250);
                            }
                        })
                        .start();
            }
        }, 200);
    }

    @Override
    public void onStateChanged(int newState) {
    }

    @Override
    public void onFileStatus(int result, int type, int fid, String path) {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onEnabledChanged(boolean isEnabled) {
    }

    @Override
    public String getStatAction() {
        // Maps state to the stats action string. SCANNING and any unknown value both give
        // "scaning".
        switch (state) {
            case State.SCAN_FINISHED:
                return "f_ok";
            case State.SCAN_FAIL:
                return "f_fail";
            case State.CONNECTING:
                return "wait";
            case State.TIMEOUT:
                return "l_tout";
            case State.CONNECT_FAIL:
                return "l_fail";
            case State.SCANNING:
            default:
                return "scaning";
        }
    }

    @Override
    public String getStatPage() {
        // The stats page is the entry key from the arguments, "home" by default.
        return entryKey;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Type 4 is the hotspot tip from onViewCreated. Coming back from settings with the hotspot
        // off closes it.
        if (OverlayTips.isShowing && OverlayTips.getType() == 4) {
            if (!WifiApManager.isApEnabledFrom(AppContextHolder.context)) {
                OverlayTips.dismiss();
            }
        }
        // The socket is resumed in onResume() and paused in onPause(), so the two calls pair up.
        SwofManager.getInstance().resumeSocket();
    }

    @Override
    public void onPause() {
        super.onPause();
        SwofManager.getInstance().pauseSocket();
    }

    @Override
    public void onClick(View v) {
        // Opens the QR capture screen.
        if (v.getId() == R.id.g8) {
            final Intent intent = new Intent(getActivity(), CaptureActivity.class);
            // Started through the activity, so the result for request code 123 goes to the
            // activity's onActivityResult, not to this fragment.
            getActivity().startActivityForResult(intent, 123);
            WaLog.Builder scanCodeLog = new WaLog.Builder();
            scanCodeLog.logType = "event";
            scanCodeLog.module = "link";
            // The page field carries the current stats action, for example "f_ok" after a scan
            // that found peers.
            scanCodeLog.page = getStatAction();
            scanCodeLog = scanCodeLog.putExtra("k_e", entryKey);
            scanCodeLog.action = "fra_s";
            scanCodeLog.send();

        }
    }

    /**
     * The values set the stat action reported by getStatAction. They are not in flow order,
     * since SCAN_FAIL is 2 and CONNECTING is 3.
     */
    public interface State {
        int SCANNING = 0;
        int SCAN_FINISHED = 1;
        int CONNECTING = 3;
        int TIMEOUT = 4;
        int SCAN_FAIL = 2;
        int CONNECT_FAIL = 5;
    }
}
