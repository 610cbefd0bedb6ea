/*
 * Builds the home screen of the sharing feature: a ViewPager of file-category tabs plus two
 * floating buttons. The left button connects to a peer or opens the session, and the right button
 * starts a hotspot or disconnects. The fragment subscribes itself to the SwofManager,
 * ShareEventDispatcher and LinkedTaskManager singletons in onCreate and onAttach and unsubscribes
 * in onDestroy and onDetach. Those callbacks restyle the buttons, show the peer avatar and toast,
 * and send WaLog statistics. The hotspot and connect screens are created lazily, kept in fields,
 * added to the fragment manager on demand, and removed first by isSelected. Timing stats pair
 * CommonUtils.markStartTime keys with later getElapsedTime reads on the same key.
 */
package com.ai.vshare.home.share.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.PrefsHelper;
import com.ai.vshare.util.ShareTabUtil;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.HotspotButtonLayout;
import com.ai.vshare.widget.SlidingTabLayout;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.listener.ListCallback;
import com.dorrorex.listener.RefreshListener;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.listener.Selectable;
import com.dorrorex.listener.SelectionListener;
import com.dorrorex.listener.StartListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;
import com.dorrorex.model.WifiConfig;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.PathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ShareHomeFragment extends BaseFragment implements RefreshListener,
        Selectable, TransferCallback, ListCallback, StartListener, ResultListener, SelectionListener {

    // 左下button布局
    public LinearLayout buttonLayout;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    /**
     * The left button connects or opens the session, and the right one starts a hotspot or
     * disconnects. The connection callbacks below relabel and recolor both, so their look always
     * reflects the last connect or disconnect event.
     */
    private HotspotButtonLayout leftHotspotButton, rightHotspotButton;

    /**
     * Created on first use and then reused. isSelected removes the fragment from the fragment
     * manager but keeps this reference, so a later show call re-adds the same instance instead of
     * building a new one.
     */
    private HotspotShareFragment hotspotFragment;
    private HotspotConnectFragment connectFragment;

    /**
     * Arguments are explicitly null, and this class never reads its own arguments.
     */
    public static ShareHomeFragment newInstance() {
        ShareHomeFragment fragment = new ShareHomeFragment();
        fragment.setArguments((Bundle) null);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle var1) {
        super.onCreate(var1);
        // Subscribes this fragment to connection, message, completion and batch events.
        // batchListeners is a list field changed directly instead of through an add method, and
        // onDestroy removes the fragment from it the same way.
        SwofManager.getInstance().addListener(this);
        ShareEventDispatcher.getInstance().addProgressListener(LinkedTaskManager
                .getInstance());
        LinkedTaskManager.getInstance().batchListeners.add(this);
        ShareEventDispatcher.getInstance().addMessageListener(this);
        ShareEventDispatcher.getInstance().addCompletionListener(this);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // If a peer is still recorded as the remote device when the home screen goes away,
        // connectRemote is called before the listeners are dropped.
        if (SwofManager.getInstance().remoteDevice != null) {
            SwofManager.getInstance().connectRemote();
        }
        LinkedTaskManager.getInstance().batchListeners.remove(this);
        SwofManager.getInstance().removeListener(this);
        // Reports the time since the "fraHoStartTime" mark, which onResume sets, under the
        // "fra_home" label.
        recordDuration("fraHoStartTime", "fra_home");
        ShareEventDispatcher.getInstance().removeMessageListener(this);
        ShareEventDispatcher.getInstance().removeCompletionListener(this);
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.ac;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = (ViewPager) view.findViewById(R.id.ke);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.ep);
        tabLayout.setIndicatorColor(SwofManager.getInstance().getConfig().themeColor);
        tabLayout.setTextSelectColor(SwofManager.getInstance().getConfig().themeColor);
        HashMap<Integer, Integer> tabTypes = SwofManager.getInstance().getConfig().tabTypes;
        // The adapter gets the application context for its title strings and the child fragment
        // manager, so the tab pages belong to this fragment.
        pagerAdapter = new TabPagerAdapter(AppContextHolder.context, getChildFragmentManager(), tabTypes);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);
        // Padding depends on the tab count: exactly six tabs use dimension ae, and any other count
        // uses ag. onResume switches to ae when it swaps in the new tab set.
        tabLayout.setTabPadding(
                (int) getActivity().getResources().getDimension(tabTypes.size() == 6 ? R.dimen.ae : R.dimen
                        .ag));

        buttonLayout = (LinearLayout) view.findViewById(R.id.cj);
        leftHotspotButton = (HotspotButtonLayout) buttonLayout.findViewById(R.id.gc);
        rightHotspotButton = (HotspotButtonLayout) buttonLayout.findViewById(R.id.fe);
        int circleColor = SwofManager.getInstance().getConfig().leftButtonColor;
        // A configured color of -1 falls back to the theme color. The right button below follows
        // the same rule, with one extra app-name exception.
        if (circleColor == -1)
            circleColor = SwofManager.getInstance().getConfig().themeColor;
        leftHotspotButton.setCircleColor(circleColor);
        leftHotspotButton.setAlpha(0.8f);
        // 左侧的icon
        if (SwofManager.getInstance().getConfig().leftButtonIcon != null)
            leftHotspotButton.setShowIcon(SwofManager.getInstance().getConfig().leftButtonIcon);
        leftHotspotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isConnected picks the action. When connected, the tap opens the session activity
                // with no file list. Otherwise, ensureLocationEnabled either prompts for location
                // services or goes straight to the connect screen.
                if (SwofManager.getInstance().isConnected) {
                    // connected, share files
                    ((HomeActivity) getActivity()).startSessionActivity(null);
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "home";
                    builder.action = "lk";
                    builder.ckUrl = "u";
                    builder.page = getPageName();
                    builder.send();
                } else {
                    // not connected
                    ensureLocationEnabled();
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "home";
                    builder.action = "uk";
                    builder.ckUrl = "se";
                    // The not-connected click stat records how many files LinkedTaskManager had
                    // queued at the moment of the tap.
                    WaLog.Builder extraBuilder = builder.putExtra("locat", "one")
                            .setCount(LinkedTaskManager.getInstance().pendingFiles.size());
                    extraBuilder.page = getPageName();
                    extraBuilder.send();
                }
            }
        });
        // Initial label. onDeviceStatus replaces it with the connected text, and
        // onDeviceFilesUpdated restores this one.
        rightHotspotButton.setShowText(getResources().getString(R.string.bw));
        int circleColor2 = SwofManager.getInstance().getConfig().rightButtonColor;
        if (circleColor2 == -1) {
            // With no configured color, one specific app name, compared case-insensitively, gets
            // color resource b7, and every other app gets the theme color.
            if ("VidMate".equalsIgnoreCase(SwofManager.getInstance().getConfig().appName)) {
                circleColor2 = getResources().getColor(R.color.b7);
            } else {
                circleColor2 = SwofManager.getInstance().getConfig().themeColor;
            }
        }
        rightHotspotButton.setCircleColor(circleColor2);
        rightHotspotButton.setAlpha(0.8f);
        // 右侧的icon
        if (SwofManager.getInstance().getConfig().rightButtonIcon != null)
            rightHotspotButton.setShowIcon(SwofManager.getInstance().getConfig().rightButtonIcon);
        else {
            // Without a custom icon, the default icon is turned 180 degrees. onDeviceFilesUpdated
            // applies the same rule when it restores the disconnected look.
            rightHotspotButton.setShowIconRotate(180f);
        }
        rightHotspotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SwofManager.getInstance().isConnected) {
                    // 断开
                    ((HomeActivity) getActivity()).showExitDialog(true);
                } else {
                    // On API 26 and above, only the settings overlay is shown. On older releases,
                    // a mobile network with "mobile_remind" unset first shows the overlay handled
                    // by MobileDataCallback, and any other case opens the hotspot screen directly.
                    if (Build.VERSION.SDK_INT >= 26) {
                        showSettingsDialog();
                    } else {
                        // 打开热点
                        if (Build.VERSION.SDK_INT >= 26) {
                            showSettingsDialog();
                        } else if (CommonUtils.isMobileNetwork(getActivity())
                                && !SettingsPrefs.getBoolean("mobile_remind")) {
                            OverlayTips.showByType(3,
                                    getActivity(), new MobileDataCallback(ShareHomeFragment.this));
                        } else {
                            showHotspotFragment(false);
                        }
                    }
                    // Sent for every tap made while not connected, whichever overlay or screen was
                    // chosen above. It carries the queued file count.
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.module = "home";
                    builder.page = getPageName();
                    builder.action = "uk";
                    builder.ckUrl = "re";
                    builder.setCount(
                                    LinkedTaskManager.getInstance().pendingFiles.size())
                            .send();
                }
            }
        });
        // Once any transfer has finished ("transfered" is set in onResult), the pager opens on the
        // second tab instead of the first.
        viewPager.setCurrentItem(PrefsHelper.getBoolean2("transfered") ? 1 : 0);
    }

    /**
     * The overlay shown here has no action of its own. canDismiss closes it and returns false, and
     * onConfirm does nothing.
     */
    private void showSettingsDialog() {
        OverlayTips.showByType(1, getActivity(),
                new OverlayTips.OverlayCallback() {
                    @Override
                    public void onViewReady(View view) {
                    }

                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public boolean canDismiss() {
                        OverlayTips.dismiss();
                        return false;
                    }
                });
    }

    public final void ensureLocationEnabled() {
        // Location is checked only on API 23 and above. Below that, or when location is on, the
        // flow goes straight to the connect screen.
        if (Build.VERSION.SDK_INT >= 23 && !CommonUtils.isLocationEnabled(AppContextHolder.context)) {
            OverlayTips.showByType(2, getActivity(), new OverlayTips
                    .OverlayCallback() {
                @Override
                public void onViewReady(View view) {

                }

                @Override
                public void onConfirm() {
                    // Confirm only closes the overlay, so no connect screen opens from this path.
                    OverlayTips.dismiss();
                }

                @Override
                public boolean canDismiss() {
                    // The other button sends the user to location settings with request code 10
                    // and returns true.
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getActivity().startActivityForResult(intent, 10);
                    return true;
                }
            });
        } else {
            // A null config means an already attached connect screen restarts its scan instead of
            // connecting. "nor" becomes the link type for later stats.
            showConnectFragment(true, null, "nor");
        }
    }

    /**
     * Stores klt in AppConfig.linkType, which every later "t_ling" stat reads as "klt". It then
     * creates the connect fragment once and either attaches it or drives the live instance.
     * usePreAnim only matters on the call that creates the fragment.
     */
    public final void showConnectFragment(boolean usePreAnim, WifiConfig config, String klt) {
        AppConfig.linkType = klt;

        if (connectFragment == null) {
            connectFragment =
                    HotspotConnectFragment.newInstance(usePreAnim, "home");
        }
        // The config, possibly null, is written into the arguments on every call, replacing any
        // earlier "connect_info" value.
        connectFragment.getArguments().putSerializable("connect_info", config);
        // Exceptions from the lookup or the commit are caught and ignored, so a failing call
        // simply does nothing visible here.
        try {
            // Membership in getFragments decides between a fresh add and telling the attached
            // instance to connect to the config or to rescan.
            if (!getFragmentManager().getFragments().contains(connectFragment)) {
                getFragmentManager().beginTransaction().add(R.id.bf, connectFragment,
                        HotspotConnectFragment.class.getSimpleName()).commit();
            } else {
                // 已经在栈里
                if (config != null) {
                    connectFragment.connectTo(config, false);
                } else {
                    connectFragment.startScan();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same lazy create-and-attach pattern as showConnectFragment. The first call adds the
     * share fragment, and later calls while it is attached only call showQrCode on it.
     */
    public final void showHotspotFragment(boolean usePreAnim) {
        if (hotspotFragment == null) {
            hotspotFragment = HotspotShareFragment.newInstance(
                    usePreAnim, "home");
        }
        try {
            if (!getFragmentManager().getFragments().contains(hotspotFragment)) {
                getFragmentManager().beginTransaction().add(R.id.bf, hotspotFragment,
                        HotspotShareFragment.class.getSimpleName()).commit();
            } else {
                // 已经在栈里，直接show
                hotspotFragment.showQrCode();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onDeviceStatus(boolean selected, String vaild, Map<String, PeerInfo>
            peerInfoMap) {
        // State 3 is written only when selected is false, and onConnectionResult writes the same
        // value on failure. The write happens even when no activity is attached.
        if (!selected) {
            SwofManager.getInstance().state = 3;
        }
        // Everything below touches the activity or views, so it is skipped when a callback arrives
        // while the fragment is detached.
        if (getActivity() != null) {
            ((HomeActivity) getActivity()).updateToggleIcon(true);
            // Shows the remote peer's avatar, switches the right button to the connected label and
            // icon, then shows a short custom toast near the bottom, offset by dimension as.
            updateHotspotAvatar(SwofManager.getInstance().remoteDevice);
            rightHotspotButton.setShowText(getString(R.string.n));
            rightHotspotButton.setShowIcon(getResources().getDrawable(R.drawable.b5));

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.bu, null);
            Toast toast = new Toast(getActivity());
            toast.setView(view);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM,0, (int) AppContextHolder.context.getResources().getDimension(R.dimen.as));
            toast.show();

            // The pending list is read before sendPendingFiles runs, so the session activity
            // receives exactly the files that were queued at that moment.
            if (LinkedTaskManager.getInstance().pendingFiles.size() > 0) {
                ArrayList<FileInfo> fileInfos = LinkedTaskManager.getInstance()
                        .getPendingFileInfos();
                LinkedTaskManager.getInstance().sendPendingFiles();
                ((HomeActivity) getActivity()).startSessionActivity(fileInfos);
            }
            if (!selected) {
                long duration = CommonUtils.getElapsedTime("ConnectWifi", System
                        .currentTimeMillis());
                // No stat is sent when getElapsedTime returns -1 or less. The "ConnectWifi" mark
                // it measures from is set in onFinished.
                if (duration > -1) {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "event";
                    builder.module = "t_ling";
                    builder.action = "t_lin_ok";
                    WaLog.Builder extraBuilder = builder.putExtra("klt", AppConfig.linkType);
                    extraBuilder.time = CommonUtils.formatDuration(duration);
                    extraBuilder.send();
                    if (ShareBaseFragment.isDismissed) {
                        WaLog.Builder tipsBuilder = new WaLog.Builder();
                        tipsBuilder.logType = "event";
                        tipsBuilder.action = "lin_ok_tips";
                        tipsBuilder.send();
                    }
                }
            }
        }
    }

    /**
     * Hides the left button's default content and shows the peer's avatar. When getAvatarDrawable
     * returns null, it falls back to a letter avatar built from the peer name. A null peer leaves
     * the button unchanged.
     */
    private void updateHotspotAvatar(PeerInfo info) {
        if (info != null) {
            leftHotspotButton.setContentVisibility(View.GONE);
            Drawable drawable = UserInfo.getAvatarDrawable(info.avatarIndex, info.utdid);
            if (drawable == null) {
                drawable = UiHelper.getLetterAvatar("Sh", info.name, getContext());
            }
            leftHotspotButton.setAvatarDrawable(drawable);
        }
    }

    /**
     * Restores the disconnected look, mirroring what onDeviceStatus set: default content, no
     * avatar, a visible button row, and the default label and icon. When selected is false, the
     * "t_lin_over" stat is sent with whatever duration getElapsedTime returns, with no -1 check.
     */
    @Override
    public final void onDeviceFilesUpdated(boolean selected, String vaild, Map<String,
            PeerInfo> peerInfoMap) {
        leftHotspotButton.setContentVisibility(View.VISIBLE);
        leftHotspotButton.setAvatarDrawable(null);
        if (buttonLayout.getVisibility() != View.VISIBLE)
            buttonLayout.setVisibility(View.VISIBLE);
        rightHotspotButton.setShowText(getString(R.string.bw));
        // 右侧的icon
        if (SwofManager.getInstance().getConfig().rightButtonIcon != null) {
            rightHotspotButton.setShowIcon(SwofManager.getInstance().getConfig().rightButtonIcon);
        } else {
            rightHotspotButton.setShowIconRotate(180f);
        }
        ((HomeActivity) getActivity()).updateToggleIcon(false);
        if (!selected) {
            long duration = CommonUtils.getElapsedTime("DisconnectWifi", System.currentTimeMillis());
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "t_ling";
            builder.action = "t_lin_over";
            builder.time = CommonUtils.formatDuration(duration);
            builder.send();
        }
    }

    @Override
    public final String getPageName() {
        // The page name comes from the cached fragment of the current tab. Before that tab's
        // fragment exists, it is the empty string, and that value flows into the click stats.
        BaseShareFragment fragment = pagerAdapter.fragmentCache.get(tabLayout.getCurrentTab());
        return fragment != null ? fragment.getPageName() : "";
    }

    @Override
    public final String getPageCategory() {
        return "home";
    }

    @Override
    public final void onFilesLoaded(Map<String, PeerInfo> peerInfoMap) {

    }

    @Override
    public final void onConnectionResult(boolean valid, int code, String reason) {
        // Only failures are handled here. State becomes 3, and a "t_lin_fail" stat with the code
        // and the truncated reason is sent when the "ConnectWifi" mark yields a duration above -1.
        if (!valid) {
            SwofManager.getInstance().state = 3;
            long duration = CommonUtils.getElapsedTime("ConnectWifi", System
                    .currentTimeMillis());
            if (duration > -1) {
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "event";
                builder.module = "t_ling";
                builder.action = "t_lin_fail";
                WaLog.Builder extraBuilder = builder.putExtra("klt", AppConfig.linkType);
                extraBuilder.error = String.valueOf(code);
                extraBuilder.errorMsg = CommonUtils.truncateName(reason);
                extraBuilder.time = CommonUtils.formatDuration(duration);
                extraBuilder.send();
            }
        }
    }

    @Override
    public final void onStart2() {
        // The button row is hidden whenever the activity holds an "action_switch_tab" extra, or
        // when any files are queued. It is shown only when neither holds.
        int pendingCount = LinkedTaskManager.getInstance().pendingFiles.size();
        if (getActivity() != null && ((HomeActivity) getActivity()).pendingExtras.containsKey("action_switch_tab")) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            buttonLayout.setVisibility(pendingCount > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Listeners are added only when hosted by HomeActivity. onDetach removes them under the
        // same check, so the add and remove calls stay paired.
        if (activity instanceof HomeActivity) {
            LinkedTaskManager.getInstance().addTaskListener(this);
            LinkedTaskManager.getInstance().addFileListener(this);
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        if (getActivity() instanceof HomeActivity) {
            LinkedTaskManager.getInstance().removeTaskListener(this);
            LinkedTaskManager.getInstance().removeFileListener(this);
        }
    }

    /**
     * Returns true when one of three layers acts, checked in this order: an attached hotspot
     * screen is removed, else an attached connect screen is removed, else the current tab's page
     * is asked. Each removal also sends a "back" click stat using that screen's own action, page
     * and entry key.
     */
    @Override
    public final boolean isSelected() {
        // A non-null field alone does not mean the fragment is attached, because removal keeps the
        // reference. findFragmentByTag confirms it is currently in the fragment manager.
        if (hotspotFragment != null && getFragmentManager().findFragmentByTag(HotspotShareFragment.class
                .getSimpleName()) != null) {
            getFragmentManager().beginTransaction().remove(hotspotFragment).commit();
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = "link";
            builder.action = hotspotFragment.getStatAction();
            WaLog.Builder extraBuilder = builder.putExtra("k_e", hotspotFragment.entryKey);
            extraBuilder.page = hotspotFragment.getStatPage();
            extraBuilder.ckUrl = "back";
            extraBuilder.send();

            return true;
        } else if (connectFragment != null && getFragmentManager().findFragmentByTag(HotspotConnectFragment.class
                .getSimpleName()) != null) {
            getFragmentManager().beginTransaction().remove(connectFragment).commit();
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = "link";
            builder.action = connectFragment.getStatAction();
            WaLog.Builder extraBuilder = builder.putExtra("k_e", connectFragment.entryKey);
            extraBuilder.page = connectFragment.getStatPage();
            extraBuilder.ckUrl = "back";
            extraBuilder.send();
            return true;
        } else if (pagerAdapter != null && viewPager != null) {
            // fragmentCache is keyed by position, and the loop finds that same object in
            // fragmentList by identity, so only the current page is asked. For example, on tab 1
            // only the page cached at position 1 runs isSelected. If it returns false, the loop
            // stops and the method returns false.
            Fragment currentFragment =
                    pagerAdapter.fragmentCache.get(viewPager.getCurrentItem());
            // 只交给当前页的fragment处理
            for (Selectable selectable : pagerAdapter.fragmentList) {
                if (selectable == currentFragment) {
                    if (selectable.isSelected()) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    @Override
    public final void onResult(int type, int status, boolean success) {
        // A type of 1 sets the persistent "transfered" flag once. That flag later makes
        // onViewCreated start on the second tab and lets onResume reload the tab set.
        if (type == 1 && !PrefsHelper.getBoolean2("transfered")) {
            PrefsHelper.setBooleanTrue("transfered");
        }
        // The left button shows the active task count while connected and 0 otherwise.
        if (SwofManager.getInstance().isConnected) {
            leftHotspotButton.setSelectNum(LinkedTaskManager.getInstance().activeTasks.size());
        } else {
            leftHotspotButton.setSelectNum(0);
        }
    }

    @Override
    public final void onListLoaded(List<FileInfo> list) {
        ((HomeActivity) getActivity()).startSessionActivity(list);
    }

    @Override
    public final void onStateChanged(int type) {
        // Marks the start of socket setup separately for each type under the key "ConnectSocket"
        // plus the type, and onProgress and onFileStatus read the same key. For example, type 2
        // marks "ConnectSocket2", and only a later callback with type 2 measures from it.
        CommonUtils.markStartTime("ConnectSocket" + type, System.currentTimeMillis());
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = "t_ling";
        builder.action = "t_sock_star";
        WaLog.Builder extraBuilder = builder.putExtra("klt", AppConfig.linkType);
        extraBuilder.page = String.valueOf(type);
        extraBuilder.send();
    }

    @Override
    public final void onProgress(int type, int count) {
        // Success stat for the socket of this type, with count attached. It is skipped when the
        // duration is -1 or less.
        long duration = CommonUtils.getElapsedTime("ConnectSocket" + type, System
                .currentTimeMillis());
        if (duration > -1) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "t_ling";
            builder.action = "t_sock_ok";
            WaLog.Builder extraBuilder = builder.putExtra("klt", AppConfig.linkType).setCount(count);
            extraBuilder.page = String.valueOf(type);
            extraBuilder.time = CommonUtils.formatDuration(duration);
            extraBuilder.send();
        }
    }

    @Override
    public final void onFileStatus(int type, int status, int reason, String reson) {
        // Failure counterpart of onProgress. status goes into the count field, reason into error,
        // and reson, after truncation, into errorMsg.
        long duration = CommonUtils.getElapsedTime("ConnectSocket" + type, System
                .currentTimeMillis());
        if (duration > -1) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "event";
            builder.module = "t_ling";
            builder.action = "t_sock_fail";
            WaLog.Builder extraBuilder = builder.putExtra("klt", AppConfig.linkType).setCount(status);
            extraBuilder.page = String.valueOf(type);
            extraBuilder.time = CommonUtils.formatDuration(duration);
            extraBuilder.error = String.valueOf(reason);
            extraBuilder.errorMsg = CommonUtils.truncateName(reson);
            extraBuilder.send();
        }
    }

    @Override
    public final void onFinished() {
        // One timestamp starts both the connect and disconnect timers, so onDeviceStatus,
        // onConnectionResult and onDeviceFilesUpdated all measure from this same point.
        long time = System.currentTimeMillis();
        CommonUtils.markStartTime("ConnectWifi", time);
        CommonUtils.markStartTime("DisconnectWifi", time);
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = "t_ling";
        builder.action = "t_lin_star";
        builder.putExtra("klt", AppConfig.linkType).send();
    }

    @Override
    public final void onEnabledChanged(boolean enable) {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = "t_ling";
        // The boolean is sent as page "1" or "0".
        builder.page = enable ? "1" : "0";
        builder.action = "t_heart_to";
        builder.send();
    }

    @Override
    public final void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // When called with true, reports the same "fra_home" duration that onDestroy reports,
        // measured from the onResume mark.
        if (isVisibleToUser) {
            recordDuration("fraHoStartTime", "fra_home");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarts the home duration timer on every resume before any tab work.
        CommonUtils.markStartTime("fraHoStartTime", System.currentTimeMillis());
        // After a first transfer, an adapter not already holding six tabs is given the tab map
        // from ShareTabUtil and the pager is rebuilt.
        if (pagerAdapter != null && pagerAdapter.tabTypes.size() != 6 && PrefsHelper.getBoolean2
                ("transfered")) {
            TabPagerAdapter adapter = pagerAdapter;
            HashMap map = ShareTabUtil.getShareTabs();
            // tabsChanged makes getItemPosition return POSITION_NONE, so existing pages are
            // dropped. Clearing both caches lets getItem build fresh fragments for the new types.
            adapter.tabsChanged = true;
            adapter.tabTypes = map;
            adapter.fragmentCache.clear();
            adapter.fragmentList.clear();
            adapter.notifyDataSetChanged();
            // Re-setting the adapter and reattaching the tab strip rebuilds the titles for the new
            // map. Padding uses ae directly, and the pager returns to the first tab.
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setTabPadding((int) getActivity().getResources().getDimension(R.dimen.ae));
            tabLayout.setViewPager(viewPager);
            viewPager.setCurrentItem(0);
        }
        // The button row is shown again on resume unless an "action_switch_tab" extra is pending.
        // onStart2 may hide it again when files are queued.
        if (getActivity() != null && !((HomeActivity) getActivity()).pendingExtras.containsKey("action_switch_tab")) {
            buttonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemSelected(UserInfo userInfo) {
        // Acts only when the selected user's id equals the current remote device's utdid. It
        // copies the name and avatar index onto that PeerInfo in place, then redraws the avatar.
        if (SwofManager.getInstance().remoteDevice != null &&
                SwofManager.getInstance().remoteDevice.utdid.equals(userInfo.userId)) {
            PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
            peerInfo.utdid = userInfo.userId;
            peerInfo.name = userInfo.name;
            peerInfo.avatarIndex = userInfo.avatarIndex;
            updateHotspotAvatar(peerInfo);
        }
    }

    @Override
    public final void onRefresh() {
        // Forces avatar index 1 on the remote device and redraws it. With no remote device,
        // nothing happens.
        PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
        if (peerInfo != null) {
            peerInfo.avatarIndex = 1;
            updateHotspotAvatar(peerInfo);
        }
    }

    /**
     * Maps each position to a tab type through tabTypes and builds one page fragment per position
     * on demand. fragmentCache, keyed by position, and fragmentList, in creation order, hold the
     * same fragment objects. onResume clears both and sets tabsChanged when it swaps the tab map.
     */
    public static final class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds pages in the order getItem first built them, which can differ from position order.
         * isSelected searches it by identity, not by index.
         */
        List<Selectable> fragmentList = new ArrayList<>();
        HashMap<Integer, BaseShareFragment> fragmentCache = new HashMap<>();
        boolean tabsChanged = false;
        HashMap<Integer, Integer> tabTypes;

        private
        Context context;

        public TabPagerAdapter(Context context, FragmentManager fm, HashMap<Integer,
                Integer> hashMap) {
            super(fm);
            this.tabTypes = hashMap;
            this.context = context;
        }

        /**
         * Returns the cached page for a position, or else builds one from its tab type. For
         * example, type 6 builds a FilePathFragment on the primary storage path, and type 0 one on
         * the configured root path. Type 1 and any unlisted type yield null, which is still stored
         * in both caches.
         */
        @Override
        public final Fragment getItem(int position) {
            Fragment fragment;
            if (fragmentCache.containsKey(position)) {
                fragment = fragmentCache.get(position);
            } else {
                // The Integer from tabTypes is unboxed to int, so a position missing from the map
                // throws NullPointerException here.
                int tabType = tabTypes.get(position);
                switch (tabType) {
                    case 0:
                        fragment = FilePathFragment.newInstance(tabType,
                                context.getResources().getString(R.string.gk),
                                SwofManager.getInstance().getConfig().rootPath);
                        break;

                    case 2:
                        fragment = new ShareFragment();
                        break;

                    case 3:
                        fragment = new VideoPage();
                        break;

                    case 4:
                        fragment = new AudioFragment();
                        break;

                    case 5:
                        fragment = new PhotoFragment();
                        break;

                    case 6:
                        fragment = FilePathFragment.newInstance(tabType,
                                context.getResources().getString(R.string.g4),
                                PathUtil.getPrimaryPath());
                        break;

                    case 7:
                        fragment = new TransFragment();
                        break;

                    default:
                        fragment = null;
                        break;
                }
                ((List) fragmentList).add(fragment);
                ((HashMap) fragmentCache).put(position, fragment);
            }
            return fragment;
        }

        /**
         * -2 is PagerAdapter.POSITION_NONE, which makes the ViewPager discard and recreate the
         * page. -1 is POSITION_UNCHANGED, which keeps it.
         */
        @Override
        public final int getItemPosition(Object object) {
            // 是否修改fragment，有变化的话重新生成
            return tabsChanged ? -2 : -1;
        }

        @Override
        public final int getCount() {
            // One tab per map entry. getItem and getPageTitle look up positions 0 to size-1 as
            // keys.
            return tabTypes.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            String title;
            // The title is chosen by tab type. Unlike getItem, type 1 has a title here, and any
            // unlisted type gives an empty string.
            int type = tabTypes.get(position);
            switch (type) {
                case 0:
                    title = context.getResources().getString(R.string.gk);
                    break;

                case 1:
                    title = context.getResources().getString(R.string.gm);
                    break;

                case 2:
                    title = context.getResources().getString(R.string.gj);
                    break;

                case 3:
                    title = context.getResources().getString(R.string.gq);
                    break;

                case 4:
                    title = context.getResources().getString(R.string.gn);
                    break;

                case 5:
                    title = context.getResources().getString(R.string.go);
                    break;

                case 6:
                    title = context.getResources().getString(R.string.gl);
                    break;

                case 7:
                    title = context.getResources().getString(R.string.gp);
                    break;

                default:
                    title = "";
                    break;
            }
            return title;
        }
    }
}
