/*
 * Shows the transfer history with one peer as a list. It also lets the user resend unfinished
 * transfers, start a hotspot share or connect flow, or, when the peer id is "UCShare_Service",
 * type feedback. onCreate calls loadSession, which reads the peer from the intent and creates a
 * SessionPresenter and a SessionAdapter; task lists arriving through onItemsLoaded refill the
 * adapter and set the scroll position once per load. The activity registers with
 * ShareEventDispatcher and SwofManager from onCreate to onDestroy, and with LinkedTaskManager from
 * onStart to onStop. Those callbacks reload the list through sessionLoader and refresh the send
 * controls through updateViews, while every click goes through onClick.
 */
package com.ai.vshare.home.session;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.dialog.OptionDialog;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.home.me.feedback.FeedbackActivity;
import com.ai.vshare.home.share.views.HotspotConnectFragment;
import com.ai.vshare.home.share.views.HotspotShareFragment;
import com.ai.vshare.util.FeedbackClient;
import com.ai.vshare.util.Preconditions;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoader;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.listener.RefreshListener;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.listener.SelectionListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.transport.MessageChannel;
import com.dorrorex.transport.FeatureFlags;
import com.dorrorex.transport.Packet;
import com.dorrorex.transport.TransferMessages;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * One instance serves as the list callback and as the refresh, transfer, result and selection
 * listener, and onCreate passes it as the click listener of each clickable view, so all clicks end
 * in onClick.
 */
public class SessionActivity extends BaseStatActivity
        implements SessionCallbacks.ListCallback, RefreshListener, TransferCallback, ResultListener, SelectionListener {
    private ListView listView;
    private SessionAdapter adapter;
    private TextView sendButton;
    private View bottomBar;
    private View offlineView;
    private TextView titleView;
    private String peerName;
    private String peerId;
    /**
     * Avatar index from the "avatar" extra, 0 when absent; it is handed to the adapter only when
     * the adapter is first built.
     */
    private int peerAvatar;
    /**
     * Count from the "fileNum" extra, 0 when absent; when above 1, the first positioned load
     * scrolls to the first of the last fileCount rows.
     */
    private int fileCount;
    private FrameLayout popupAnchor;
    private View feedbackPanel;
    private View inputPanel;
    /**
     * Built lazily on the first click of popupAnchor and reused for every later show.
     */
    PopupWindow popupWindow;
    /**
     * Created on first use and kept, so the forceLocation value of the first showSessionFragment
     * call is the one it keeps.
     */
    private HotspotShareFragment sessionFragment;
    /**
     * Created on first use with "specific_utdid" set to the peer id current at that moment.
     */
    private HotspotConnectFragment linkFragment;
    /**
     * Set by every loadSession call that gets past its peer check, and cleared by the first
     * onItemsLoaded that positions the list, so each load scrolls at most once.
     */
    private boolean pendingScroll = false;
    /**
     * True only for the load started from onCreate; onItemsLoaded clears it at its end whatever
     * path it takes.
     */
    private boolean scrollToFirstUnread = false;
    /**
     * True while the input panel replaces the feedback panel; onBackPressed uses it to swap them
     * back before leaving.
     */
    private boolean feedbackInputShown = false;
    protected OptionDialog optionsDialog;
    /**
     * Created once, in the first loadSession call with a non-empty peer id. onResult,
     * onDeviceStatus and the feedback send call it directly, so they assume such a load has
     * happened.
     */
    private SessionCallbacks.SelectionCallback sessionLoader;
    /**
     * Recomputed on every full loadSession; onCreate reads it right after loading to pick the
     * service layout.
     */
    private boolean isServiceSession = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s);
        // Both registrations are undone at the end of onDestroy.
        ShareEventDispatcher.getInstance().addMessageListener(this);
        ShareEventDispatcher.getInstance().addCompletionListener(this);
        sendButton = ((TextView) findViewById(R.id.gf));
        sendButton.setOnClickListener(this);
        bottomBar = findViewById(R.id.b_);
        popupAnchor = ((FrameLayout) findViewById(R.id.e0));
        popupAnchor.setOnClickListener(this);
        offlineView = findViewById(R.id.b8);
        findViewById(R.id.ak).setOnClickListener(this);
        findViewById(R.id.ai).setOnClickListener(this);
        listView = ((ListView) findViewById(R.id.gd));
        // The empty view replaces the list whenever the adapter has no rows.
        View emptyView = findViewById(R.id.bv);
        TextView emptyText = ((TextView) findViewById(R.id.dd));
        emptyText.setText(getResources().getString(R.string.ch));
        listView.setEmptyView(emptyView);
        findViewById(R.id.ag).setOnClickListener(this);
        titleView = ((TextView) findViewById(R.id.b9));
        titleView.setOnClickListener(this);
        // This must come before the isServiceSession check below, because loadSession is what sets
        // peerId and that flag.
        loadSession(getIntent(), true);
        // Only the service session inflates these stubs, so feedbackPanel and inputPanel stay null
        // otherwise. The clicks and back handling that touch them can only be reached after this
        // branch has run.
        if (isServiceSession) {
            ((ViewStub) findViewById(R.id.gv)).inflate();
            ((ViewStub) findViewById(R.id.gu)).inflate();
            feedbackPanel = findViewById(R.id.e9);
            inputPanel = findViewById(R.id.e6);
            feedbackPanel.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
            offlineView.setVisibility(View.GONE);
            findViewById(R.id.e5).setOnClickListener(this);
            findViewById(R.id.bz).setOnClickListener(this);
            findViewById(R.id.e8).setOnClickListener(this);
            bottomBar.setVisibility(View.GONE);
            // With ALWAYS_SCROLL the list jumps to its last row whenever the data changes, so new
            // feedback rows come into view.
            listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            FeedbackClient.syncFeedback();
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
        // Applies the visibility rules for the current link state at start; the device callbacks
        // call it again when that state changes.
        updateViews();
        SwofManager.getInstance().addListener(this);
    }

    /**
     * Picks one of three layouts. The service session hides every send control. A link that is up,
     * with no known remote device or one whose utdid equals peerId, shows the send button and
     * popup anchor and selects the bottom bar. Anything else shows the offline view. The anchor is
     * INVISIBLE rather than GONE in that last case, so it keeps its place in the layout.
     */
    private void updateViews() {
        if (isServiceSession) {
            sendButton.setVisibility(View.GONE);
            offlineView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            popupAnchor.setVisibility(View.GONE);
        } else if (SwofManager.getInstance().isConnected
                && ((SwofManager.getInstance().remoteDevice == null)
                        || SwofManager.getInstance().remoteDevice.utdid.equals(peerId))) {
            sendButton.setVisibility(View.VISIBLE);
            offlineView.setVisibility(View.GONE);
            bottomBar.setSelected(true);
            popupAnchor.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
            offlineView.setVisibility(View.VISIBLE);
            bottomBar.setSelected(false);
            popupAnchor.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Task events are only received while the activity is visible; onStop removes the listener
        // again.
        LinkedTaskManager.getInstance().addTaskListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LinkedTaskManager.getInstance().removeTaskListener(this);
    }

    /**
     * Drops every send and receive task whose state is 5 from LinkedTaskManager's maps, then
     * removes the listeners. Removal goes through Iterator.remove, the only way to delete from a
     * map during iteration without a ConcurrentModificationException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SwofManager.getInstance().removeListener(this);
        LinkedTaskManager manager = LinkedTaskManager.getInstance();
        Iterator<Map.Entry<Integer, TransportTask>> sendIterator = manager.sendTasks.entrySet().iterator();
        while (sendIterator.hasNext()) {
            if (sendIterator.next().getValue().state == 5) {
                sendIterator.remove();
            }
        }
        Iterator<Map.Entry<Integer, TransportTask>> receiveIterator = manager.receiveTasks.entrySet().iterator();
        while (receiveIterator.hasNext()) {
            if (receiveIterator.next().getValue().state == 5) {
                receiveIterator.remove();
            }
        }
        ShareEventDispatcher.getInstance().removeMessageListener(this);
        ShareEventDispatcher.getInstance().removeCompletionListener(this);
    }

    /**
     * clearUnread is true from onCreate and false from onNewIntent. A later intent for a different
     * peer is ignored as a whole: for example, after a start with id "a", a new intent with id "b"
     * returns at once, leaving the title, list and flags on "a". A null intent keeps the current
     * fields and only reloads.
     */
    private void loadSession(Intent intent, boolean clearUnread) {
        scrollToFirstUnread = clearUnread;
        if (intent != null) {
            String targetId = intent.getStringExtra("id");
            // The check applies only once a peer is set, so the first call always takes the
            // intent's values.
            if (!clearUnread && (peerId != null) && !peerId.equals(targetId)) return;
            peerName = intent.getStringExtra("name");
            peerId = targetId;
            peerAvatar = intent.getIntExtra("avatar", 0);
            fileCount = intent.getIntExtra("fileNum", 0);
        }
        if (!TextUtils.isEmpty(peerId)) {
            // The presenter is bound to the first non-empty peer id and never rebuilt; the early
            // return above keeps later calls on that same peer.
            if (sessionLoader == null) {
                sessionLoader = Preconditions.requireNonNull(new SessionPresenter(this, peerId));
            }
            // A fresh start triggers onAction, while a repeated intent only triggers
            // onSelectionChanged(false).
            if (clearUnread) {
                sessionLoader.onAction();
            } else {
                sessionLoader.onSelectionChanged(false);
            }
            titleView.setText(peerName);
            // The adapter is built once with the peer's id, avatar and name; later intents only
            // change the title text.
            if (adapter == null) {
                adapter = new SessionAdapter(peerId, peerAvatar, peerName);
                adapter.activity = this;
                listView.setAdapter(adapter);
            }
        }
        // A null peerId is passed as is; onCreate relies on a true result to inflate the feedback
        // stubs.
        isServiceSession = StringUtils.sameContent(peerId, "UCShare_Service");
        pendingScroll = true;
    }

    /**
     * Dispatches on the clicked view id. Most branches end with a "ck" stat for page "pse" in
     * module "fri", whose ckUrl names the action.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ag:
                onBackPressed();
                break;
            // On API 26 and later this always shows the permission prompt. Below that, a live link
            // first shows overlay 10, naming the remote device and this peer, and
            // checkNetworkThenShow runs from its canDismiss. Without a link, checkNetworkThenShow
            // runs directly.
            case R.id.ai:
                if (Build.VERSION.SDK_INT >= 26) {
                    showPermissionPrompt();
                } else if (SwofManager.getInstance().isConnected) {
                    OverlayTips.showByType(10, this, new OverlayTips.OverlayCallback() {
                        @Override
                        public void onViewReady(View overlay) {
                            // A missing remote device is shown as an empty name in the overlay
                            // text.
                            PeerInfo peer = SwofManager.getInstance().remoteDevice;
                            ((TextView) overlay.findViewById(R.id.iw))
                                    .setText(SessionActivity.this.getString(R.string.ay, new Object[] {peer == null ? "" : peer.name,
                                        SessionActivity.this.peerName}));
                        }

                        @Override
                        public void onConfirm() {
                            OverlayTips.dismiss();
                        }

                        @Override
                        public boolean canDismiss() {
                            checkNetworkThenShow();
                            // This stat is sent only when the user goes on through the overlay,
                            // not when it is only shown.
                            WaLog.Builder entry = new WaLog.Builder();
                            entry.logType = "ck";
                            entry.module = "fri";
                            entry.page = "pse";
                            entry.ckUrl = "uk";
                            entry.send();
                            return true;
                        }
                    });
                } else {
                    checkNetworkThenShow();
                }
                break;
            // Same overlay 10 as above, but its canDismiss continues into openLinkShare, and there
            // is no API-level check here.
            case R.id.ak:
                if (SwofManager.getInstance().isConnected) {
                    OverlayTips.showByType(10, this, new OverlayTips.OverlayCallback() {
                        @Override
                        public void onViewReady(View overlay) {
                            PeerInfo peer = SwofManager.getInstance().remoteDevice;
                            ((TextView) overlay.findViewById(R.id.iw))
                                    .setText(SessionActivity.this.getString(R.string.ay, new Object[] {peer == null ? "" : peer.name,
                                        SessionActivity.this.peerName}));
                        }

                        @Override
                        public void onConfirm() {
                            OverlayTips.dismiss();
                        }

                        @Override
                        public boolean canDismiss() {
                            openLinkShare();
                            return true;
                        }
                    });
                } else {
                    openLinkShare();
                }
                break;
            // Reached from the popup menu: the popup is closed first, then overlay 0 asks before
            // SwofManager.connectRemote is called from its canDismiss.
            case R.id.bn:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                OverlayTips.showByType(0, this, new OverlayTips.OverlayCallback() {
                    @Override
                    public void onViewReady(View overlay) {}

                    @Override
                    public void onConfirm() {
                        OverlayTips.dismiss();
                    }

                    @Override
                    public boolean canDismiss() {
                        SwofManager.getInstance().connectRemote();
                        WaLog.Builder entry = new WaLog.Builder();
                        entry.logType = "ck";
                        entry.module = "fri";
                        entry.page = "pse";
                        entry.ckUrl = "uk";
                        entry.send();
                        return true;
                    }
                });
                break;
            // Opens FeedbackActivity and records the click with ckUrl "h".
            case R.id.bz:
                startActivity(new Intent(this, FeedbackActivity.class));
                WaLog.Builder entry = new WaLog.Builder();
                entry.logType = "ck";
                entry.module = "fri";
                entry.page = "pse";
                entry.ckUrl = "h";
                entry.send();
                break;
            // The popup content is inflated once, and its two menu entries reuse this same click
            // handler. Its size is fixed at 190 by 97 dp.
            case R.id.e0:
                if (popupWindow == null) {
                    View popupView = LayoutInflater.from(this).inflate(R.layout.bd, null);
                    popupView.findViewById(R.id.bn).setOnClickListener(this);
                    popupView.findViewById(R.id.fx).setOnClickListener(this);
                    popupWindow =
                            new PopupWindow(popupView, CommonUtils.dpToPx(190.0F), CommonUtils.dpToPx(97.0F));
                    View contentView = popupWindow.getContentView();
                    popupWindow.setFocusable(true);
                    // A background drawable set together with outside-touchable lets a touch
                    // outside the popup close it.
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setOutsideTouchable(true);
                    contentView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Any touch on the popup's own area closes it, and the event is
                            // consumed.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                popupWindow.dismiss();
                            }
                            return true;
                        }
                    });
                }
                // Everything after this line runs on every show, because it edits the popup's own
                // window.
                popupWindow.showAsDropDown(popupAnchor);
                // This comes after showAsDropDown because the root view only carries
                // WindowManager.LayoutParams once the popup window is attached.
                View root = popupWindow.getContentView().getRootView();
                root.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Returning false lets key events, back included, go on to their normal
                        // handling.
                        return false;
                    }
                });
                WindowManager wm = getWindowManager();
                WindowManager.LayoutParams p = (WindowManager.LayoutParams) root.getLayoutParams();
                // Together with dimAmount 0.3, FLAG_DIM_BEHIND dims the activity under the popup.
                p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                p.dimAmount = .3F;
                root.setPadding(0, 0, CommonUtils.dpToPx(10.0F), 0);
                // Pushes the changed flags, dim amount and the 10 dp right padding to the window
                // that is already showing.
                wm.updateViewLayout(root, p);
                break;
            // Swaps the feedback panel for the input panel, focuses the editor and opens the
            // keyboard. feedbackInputShown makes the next back press swap them back. The list then
            // jumps to its last row.
            case R.id.e5:
                feedbackPanel.setVisibility(View.GONE);
                inputPanel.setVisibility(View.VISIBLE);
                EditText editor = (EditText) findViewById(R.id.e7);
                editor.requestFocus();
                UiHelper.showKeyboard(this, editor);
                feedbackInputShown = true;
                listView.setSelection(adapter.getCount() - 1);
                entry = new WaLog.Builder();
                entry.logType = "ck";
                entry.module = "fri";
                entry.page = "pse";
                entry.ckUrl = "fe_in";
                entry.send();
                break;
            // Blank input is ignored without a stat. Otherwise the field is cleared, the text goes
            // to FeedbackClient, and two records are written off the UI thread.
            case R.id.e8:
                EditText input = (EditText) findViewById(R.id.e7);
                // Declared final so the Runnable below can capture it after the field has been
                // cleared.
                final String content = input.getText().toString();
                if (!StringUtils.isBlank(content)) {
                    input.setText("");
                    FeedbackClient.saveFeedback(content);
                    // Both records are stored as fileType 8 under this peer's id: the user's text
                    // with direction 1, then the R.string.bm reply with direction 0. Each takes
                    // its own timestamp, in that order.
                    ThreadUtils.runOnWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            TransportTask feedback = new TransportTask();
                            feedback.fileType = 8;
                            feedback.fileName = content;
                            feedback.utdid = peerId;
                            feedback.direction = 1;
                            feedback.timestamp = System.currentTimeMillis();
                            RecordDbManager.getInstance().saveTransfer(feedback);
                            TransportTask reply = new TransportTask();
                            reply.fileType = 8;
                            reply.fileName = getResources().getString(R.string.bm);
                            reply.utdid = peerId;
                            reply.direction = 0;
                            reply.timestamp = System.currentTimeMillis();
                            RecordDbManager.getInstance().saveTransfer(reply);
                        }
                    });
                    // The reload is posted to the same single work thread after the insert, so it
                    // reads the new pair.
                    sessionLoader.onSelectionChanged(false);
                    entry = new WaLog.Builder();
                    entry.logType = "ck";
                    entry.module = "fri";
                    entry.page = "pse";
                    entry.ckUrl = "fe_se";
                    entry.send();
                }
                break;
            // Closes the popup, then resends this link's unfinished tasks through
            // sendPendingFiles.
            case R.id.fx:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                sendPendingFiles();
                entry = new WaLog.Builder();
                entry.logType = "ck";
                entry.module = "fri";
                entry.page = "pse";
                entry.ckUrl = "re_se";
                entry.send();
                break;
            case R.id.gf:
                // A link whose peer is not known yet counts as this peer's, as in updateViews.
                if (SwofManager.getInstance().isConnected && (SwofManager.getInstance().remoteDevice == null
                        || SwofManager.getInstance().remoteDevice.utdid.equals(peerId))) {
                    if (SwofManager.getInstance().isConnected && (SwofManager.getInstance().remoteDevice == null
                            || SwofManager.getInstance().remoteDevice.utdid.equals(peerId))) {
                        // Asks the screen listening for "action_switch_tab" to show tab index 1,
                        // then finishes this activity, so sending goes on there.
                        Intent switchTab = new Intent("action_switch_tab");
                        switchTab.putExtra("tab_index", 1);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(switchTab);
                        finish();
                    }
                } else {
                    // Without a matching link, the same button starts the connect flow instead.
                    openLinkShare();
                }
                // This stat is sent on both paths.
                entry = new WaLog.Builder();
                entry.logType = "ck";
                entry.module = "fri";
                entry.page = "pse";
                entry.ckUrl = "send";
                entry.send();
                break;
            default:
                break;
        }
    }

    /**
     * On API 26 and later this shows the permission prompt. Below that, on a mobile network where
     * the "mobile_remind" setting is not true, overlay 3 offers either the share fragment, on
     * confirm, or the data roaming settings with request code 11. Otherwise the share fragment
     * opens directly. The "re" stat is sent in every case.
     */
    private void checkNetworkThenShow() {
        if (Build.VERSION.SDK_INT >= 26) {
            showPermissionPrompt();
        } else if (Build.VERSION.SDK_INT >= 26) {
            showPermissionPrompt();
        } else if (CommonUtils.isMobileNetwork(this)
                && !SettingsPrefs.getBoolean("mobile_remind")) {
            OverlayTips.showByType(3, this, new OverlayTips.OverlayCallback() {
                @Override
                public void onViewReady(View overlay) {}

                @Override
                public void onConfirm() {
                    OverlayTips.dismiss();
                    showSessionFragment(false);
                }

                @Override
                public boolean canDismiss() {
                    Intent wifi = new Intent("android.settings.DATA_ROAMING_SETTINGS");
                    // onActivityResult answers request 11 with showSessionFragment(true) whatever
                    // the result code.
                    startActivityForResult(wifi, 11);
                    return true;
                }
            });
        } else {
            showSessionFragment(false);
        }
        WaLog.Builder entry = new WaLog.Builder();
        entry.logType = "ck";
        entry.module = "fri";
        entry.page = "pse";
        entry.action = "uk";
        entry.ckUrl = "re";
        entry.count = "0";
        entry.send();
    }

    /**
     * The first call adds the fragment into container ca, tagged with its class's simple name;
     * later calls find it already added and call showHotspotWait instead. Because the instance is
     * reused, forceLocation only counts when the fragment is first created: a first call with
     * false followed by one with true keeps false.
     */
    public final void showSessionFragment(boolean forceLocation) {
        if (sessionFragment == null) {
            sessionFragment = HotspotShareFragment.newInstance(forceLocation, "sess");
        }

        try {
            // Membership is checked against the manager's current fragment list, so after a back
            // press removes it, the same instance is added again.
            if (!getSupportFragmentManager().getFragments().contains(sessionFragment)) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.ca, sessionFragment, HotspotShareFragment.class.getSimpleName())
                        .commit();
            } else {
                sessionFragment.showHotspotWait();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same add-or-reuse pattern as showSessionFragment. An already added fragment gets startScan,
     * and turnOnHotspot is fixed at creation.
     */
    private void showLinkFragment(boolean turnOnHotspot) {
        if (linkFragment == null) {
            linkFragment = HotspotConnectFragment.newInstance(turnOnHotspot, "sess");
            // The peer id is written into the fragment's arguments once, at creation, and is not
            // updated for later peers.
            linkFragment.getArguments().putString("specific_utdid", peerId);
        }

        try {
            if (!getSupportFragmentManager().getFragments().contains(linkFragment)) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.ca, linkFragment, HotspotConnectFragment.class.getSimpleName())
                        .commit();
            } else {
                linkFragment.startScan();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Shows overlay 1. Its confirm does nothing, and canDismiss closes it itself and returns
     * false.
     */
    private void showPermissionPrompt() {
        OverlayTips.showByType(1, this, new OverlayTips.OverlayCallback() {
            @Override
            public void onViewReady(View overlay) {}

            @Override
            public void onConfirm() {}

            @Override
            public boolean canDismiss() {
                OverlayTips.dismiss();
                return false;
            }
        });
    }

    /**
     * Needs a remote device with a utdid, and shows a toast and stops when FeatureFlags rejects
     * its features. Tasks in state 1 for that utdid are taken from both task maps and split by
     * direction. Direction 1 tasks are sent again as one batch, while direction 0 ids go to the
     * peer in a resume message; other directions are skipped. For example, two direction 1 tasks
     * and one direction 0 task give one sendFiles call with two FileInfo items, two
     * sendTransportTask calls and one resume message carrying one id.
     */
    private void sendPendingFiles() {
        PeerInfo peer = SwofManager.getInstance().remoteDevice;
        if ((peer != null) && (peer.utdid != null)) {
            if (!FeatureFlags.isFlagSet(peer.features)) {
                Toast.makeText(this, R.string.bj, Toast.LENGTH_SHORT).show();
                return;
            }
            LinkedTaskManager manager = LinkedTaskManager.getInstance();
            String utdid = peer.utdid;
            ArrayList<TransportTask> unfinished = new ArrayList<>();
            for (Map.Entry<Integer, TransportTask> taskEntry : manager.sendTasks.entrySet()) {
                TransportTask value = taskEntry.getValue();
                if (value.state == 1 && utdid.equals(value.utdid)) {
                    unfinished.add(value);
                }
            }
            for (Map.Entry<Integer, TransportTask> taskEntry : manager.receiveTasks.entrySet()) {
                TransportTask value = taskEntry.getValue();
                if (value.state == 1 && utdid.equals(value.utdid)) {
                    unfinished.add(value);
                }
            }
            if (unfinished.size() > 0) {
                ArrayList<TransportTask> pullId = new ArrayList<>();
                ArrayList<TransportTask> pushIds = new ArrayList<>();
                for (int i = 0; i < unfinished.size(); i++) {
                    TransportTask task = (TransportTask) unfinished.get(i);
                    if (task.direction == 0) {
                        pullId.add(task);
                    } else if (task.direction == 1) {
                        pushIds.add(task);
                    }
                }
                if (pushIds.size() > 0) {
                    ArrayList<FileInfo> resendList = new ArrayList<>();
                    // One timestamp string is shared by the whole resend batch.
                    String time = String.valueOf(System.currentTimeMillis());
                    System.currentTimeMillis();
                    for (int i = 0; i < pushIds.size(); i++) {
                        TransportTask cached = (TransportTask) pushIds.get(i);
                        // The cached task and any send task with the same file id are both set to
                        // linkState 2, and the latter also to state 3, before the batch is sent.
                        cached.linkState = 2;
                        LinkedTaskManager.getInstance();
                        FileInfo item = LinkedTaskManager.toFileInfo(cached);
                        TransportTask existTask =
                                LinkedTaskManager.getInstance().getSendTask(item.id);
                        if (existTask != null) {
                            existTask.linkState = 2;
                            existTask.state = 3;
                        }
                        resendList.add(item);
                    }
                    LinkedTaskManager.getInstance();
                    // Files go out with the local user's id; each task is then also passed on its
                    // own to sendTransportTask, with null as the second argument.
                    LinkedTaskManager.sendFiles(resendList, time, SwofManager.getInstance().getUserInfo().userId);
                    for (int i = 0; i < pushIds.size(); i++) {
                        TransportTask task = (TransportTask) pushIds.get(i);
                        SwofManager.getInstance().sendTransportTask(task, null);
                    }
                }
                if (pullId.size() > 0) {
                    UserInfo sender = SwofManager.getInstance().getUserInfo();
                    int[] fileIds = new int[pullId.size()];
                    for (int i = 0; i < pullId.size(); i++) {
                        fileIds[i] = (((TransportTask) pullId.get(i)).id);
                    }
                    // Resume request for all pulled ids, with the local user id and the value 2,
                    // sent straight to the peer's ip and serverPort.
                    Packet message =
                            TransferMessages.buildResumeMessage(fileIds, sender.userId, 2);
                    MessageChannel.send(peer.ip, peer.serverPort, message);
                }
            }
        }
    }

    /**
     * Below API 23, or with location on, this opens the connect fragment with turnOnHotspot true.
     * Otherwise overlay 2 offers the location settings under request code 10, and onActivityResult
     * checks location again on return. The "se" stat counts LinkedTaskManager's pending files.
     */
    private void openLinkShare() {
        if ((Build.VERSION.SDK_INT < 23)
                || CommonUtils.isLocationEnabled(AppContextHolder.context)) {
            showLinkFragment(true);
        } else {
            OverlayTips.showByType(2, this, new OverlayTips.OverlayCallback() {
                @Override
                public void onViewReady(View overlay) {}

                @Override
                public void onConfirm() {
                    OverlayTips.dismiss();
                }

                @Override
                public boolean canDismiss() {
                    Intent location = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivityForResult(location, 10);
                    return true;
                }
            });
        }
        WaLog.Builder entry = new WaLog.Builder();
        entry.logType = "ck";
        entry.module = "fri";
        entry.action = "uk";
        entry.ckUrl = "se";
        WaLog.Builder counted = entry.putExtra("locat", "three")
                .setCount(LinkedTaskManager.getInstance().pendingFiles.size());
        counted.page = "pse";
        counted.send();
    }

    /**
     * Handles one layer per press, in this order: the share fragment, the connect fragment, the
     * feedback input, then the popup. The activity only closes when none of them is open. Removing
     * a fragment also logs a "back" stat with that fragment's action, page and entry key.
     */
    @Override
    public void onBackPressed() {
        WaLog.Builder entry;
        WaLog.Builder extra;
        if ((sessionFragment != null) && (sessionFragment.isAdded())) {
            getSupportFragmentManager().beginTransaction().remove(sessionFragment).commit();
            entry = new WaLog.Builder();
            entry.logType = "ck";
            entry.module = "link";
            entry.action = sessionFragment.getStatAction();
            extra = entry.putExtra("k_e", sessionFragment.entryKey);
            extra.page = sessionFragment.getStatPage();
            extra.ckUrl = "back";
            extra.send();
        } else if ((linkFragment != null) && (linkFragment.isAdded())) {
            getSupportFragmentManager().beginTransaction().remove(linkFragment).commit();
            entry = new WaLog.Builder();
            entry.logType = "ck";
            entry.module = "link";
            entry.action = linkFragment.getStatAction();
            extra = entry.putExtra("k_e", linkFragment.entryKey);
            extra.page = linkFragment.getStatPage();
            extra.ckUrl = "back";
            extra.send();
        } else if (feedbackInputShown) {
            // Restores the panel state that the input button changed.
            feedbackPanel.setVisibility(View.VISIBLE);
            inputPanel.setVisibility(View.GONE);
            feedbackInputShown = false;
        } else if ((popupWindow != null) && (popupWindow.isShowing())) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Same page and category values as the click stats in this class.
     */
    @Override
    protected final String getPageName() {
        return "pse";
    }

    @Override
    protected final String getPageCategory() {
        return "fri";
    }

    /**
     * Reloads without jumping to unread rows; loadSession ignores an intent for another peer.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadSession(intent, false);
    }

    /**
     * Replaces the adapter's rows with the new list. Only a load that has pendingScroll set moves
     * the list, and the fileCount rule comes first. For example, 10 rows with fileNum 3 select row
     * 7, the first of the newest three. Otherwise a start from onCreate selects the first row in
     * state 2, and any other load selects the last row.
     */
    @Override
    public final void onItemsLoaded(ArrayList<TransportTask> items) {
        SessionAdapter adapter = this.adapter;
        adapter.items.clear();
        adapter.items.addAll(0, items);
        adapter.notifyDataSetChanged();
        if ((pendingScroll) && (fileCount > 1)) {
            int start = items.size() - fileCount;
            // The adapter is set again before setSelection so the new position is applied to a
            // fresh list layout.
            listView.setAdapter(this.adapter);
            listView.setSelection(start);
            pendingScroll = false;
        }
        if (pendingScroll) {
            listView.setAdapter(this.adapter);
            if (scrollToFirstUnread) {
                int sel = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (((TransportTask) items.get(i)).state == 2) {
                        sel = i;
                        break;
                    }
                }
                // Index 0 is skipped, and -1 means no row was in state 2; in both cases the
                // position is left as it is.
                if (sel > 0) listView.setSelection(sel);
            } else {
                listView.setSelection(items.size() - 1);
            }
            pendingScroll = false;
        }
        scrollToFirstUnread = false;
    }

    /**
     * Reacts only when no remote device is known, no peer is loaded, or the remote device is this
     * peer. Messages 4 and 2 reload with true, any other non-zero message reloads with false only
     * while linked, and 0 is ignored.
     */
    @Override
    public final void onResult(int msg, int code, boolean cancel) {
        PeerInfo peer = SwofManager.getInstance().remoteDevice;
        if ((peer == null) || (peerId == null) || (peerId.equals(peer.utdid))) {
            if (msg == 4) {
                sessionLoader.onSelectionChanged(true);
            } else if (msg == 2) {
                sessionLoader.onSelectionChanged(true);
            } else if ((msg != 0) && (SwofManager.getInstance().isConnected)) {
                sessionLoader.onSelectionChanged(false);
            }
        }
    }

    @Override
    public final void onFinished() {}

    /**
     * A device status change both reloads through onAction and refreshes the send controls.
     */
    @Override
    public final void onDeviceStatus(
            boolean activated, String localId, Map<String, PeerInfo> peers) {
        sessionLoader.onAction();
        updateViews();
    }

    /**
     * File updates only affect the link-dependent controls, not the list.
     */
    @Override
    public final void onDeviceFilesUpdated(
            boolean active, String fromId, Map<String, PeerInfo> peers) {
        updateViews();
    }

    /**
     * This and the empty callbacks around it are required by the implemented interfaces and do
     * nothing here.
     */
    @Override
    public final void onFilesLoaded(Map<String, PeerInfo> peers) {}

    @Override
    public final void onConnectionResult(boolean success, int status, String errorMsg) {}

    @Override
    public final void onStateChanged(int state) {}

    @Override
    public final void onProgress(int fileId, int progress) {}

    @Override
    public final void onFileStatus(int code, int state, int extra, String message) {}

    @Override
    public final void onEnabledChanged(boolean isActivating) {}

    /**
     * A null task shows nothing. The dialog always has a delete entry, id 2, and an open entry, id
     * 1, only when the task has direction 1 with a non-zero errorCode or direction 0 with state 0.
     * Each entry carries the task as its tag. Showing the dialog logs a "hold" stat with the size
     * and file extension.
     */
    public final void showFileMenu(TransportTask task) {
        if (task != null) {
            optionsDialog =
                    new OptionDialog(
                            this,
                            new OptionDialog.OnOptionSelectedListener() {
                                @Override
                                public void onOptionSelected(final OptionDialog.OptionItem item) {
                                    // Entry 1 asks the adapter to open the tagged item, then
                                    // closes the dialog.
                                    switch (item.id) {
                                        case 1:
                                            TransportFileBean params =
                                                    (TransportFileBean) item.tag;
                                            if (adapter != null) {
                                                adapter.openItem(SessionActivity.this, params);
                                            }
                                            optionsDialog.dismiss();
                                            break;
                                        // Entry 2 closes the menu and asks again through overlay
                                        // 8; the removal itself runs in its canDismiss.
                                        case 2:
                                            optionsDialog.dismiss();
                                            OverlayTips.showByType(8, SessionActivity.this, new OverlayTips.OverlayCallback() {
                                                @Override
                                                public void onViewReady(View overlay) {
                                                }

                                                @Override
                                                public void onConfirm() {
                                                }

                                                @Override
                                                public boolean canDismiss() {
                                                    // The file and its thumbnail are deleted from
                                                    // storage only when the overlay's check box is set.
                                                    // The task entry, the database record and the list
                                                    // row are removed in either case.
                                                    final TransportTask task =
                                                            (TransportTask) item.tag;
                                                    // Captured once, so the row is removed from the
                                                    // adapter present when the user confirms.
                                                    final SessionAdapter sessionAdapter = adapter;
                                                    if (OverlayTips.isChecked()) {
                                                        FileUtils.deleteFileAndScan(
                                                                task.filePath);
                                                        FileUtils.deleteFileAndScan(
                                                                ThumbnailLoader
                                                                        .getThumbnailPath(
                                                                                String.valueOf(
                                                                                        task.getTaskId())));
                                                    }
                                                    // Direction 1 tasks are dropped from sendTasks by
                                                    // task id, and others go through removeReceiveTask.
                                                    if (task.direction == 1) {
                                                        LinkedTaskManager manager = LinkedTaskManager.getInstance();
                                                        int taskId;
                                                        if (task instanceof TransportTask) {
                                                            taskId = ((TransportTask) task).getTaskId();
                                                        } else {
                                                            taskId = task.getTaskId();
                                                        }
                                                        if (manager.sendTasks.containsKey(taskId)) {
                                                            manager.sendTasks.remove(Integer.valueOf(taskId));
                                                        }
                                                    } else {
                                                        LinkedTaskManager.getInstance()
                                                                .removeReceiveTask(task);
                                                    }
                                                    RecordDbManager.getInstance()
                                                            .deleteRecord(task.getTaskId());
                                                    if (sessionAdapter != null) {
                                                        sessionAdapter.items.remove(task);
                                                        sessionAdapter.notifyDataSetChanged();
                                                    }
                                                    WaLog.Builder entry = new WaLog.Builder();
                                                    entry.logType = "ck";
                                                    entry.module = "fri";
                                                    entry.page = "pse";
                                                    entry.action =
                                                            SwofManager.getInstance().isConnected
                                                                    ? "lk" : "uk";
                                                    entry.size = String.valueOf(task.fileSize);
                                                    WaLog.Builder suffixed = entry.setSuffix(
                                                            FileUtils.getFileExtension(task.filePath, false));
                                                    suffixed.ckUrl = "del";
                                                    suffixed.send();
                                                    return true;
                                                }
                                            });
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
            // Label for the open entry by fileType: 5 uses c7, 6 uses c8 when the APK is installed
            // and c6 when not, 1 and 2 use c9, and any other type keeps c8.
            if (((task.direction == 1) && (task.errorCode != 0))
                    || ((task.direction == 0) && (task.state == 0))) {
                String displayString =
                        AppContextHolder.context.getResources().getString(R.string.c8);
                switch (task.fileType) {
                    case 5:
                        displayString =
                                AppContextHolder.context
                                        .getResources()
                                        .getString(R.string.c7);
                        break;
                    case 6:
                        displayString =
                                FileUtils.isApkInstalled(task.filePath)
                                        ? AppContextHolder.context
                                                .getResources()
                                                .getString(R.string.c8)
                                        : AppContextHolder.context
                                                .getResources()
                                                .getString(R.string.c6);
                        break;
                    case 1:
                    case 2:
                        displayString =
                                AppContextHolder.context.getResources().getString(R.string.c9);
                        break;
                    default:
                        break;
                }
                optionsDialog.addOption(new OptionDialog.OptionItem(1, displayString, task));
            }
            optionsDialog.addOption(
                    new OptionDialog.OptionItem(
                            2,
                            AppContextHolder.context.getResources().getString(R.string.c5),
                            task));
            optionsDialog.show();
            WaLog.Builder entry = new WaLog.Builder();
            entry.logType = "ck";
            entry.module = "fri";
            entry.page = "pse";
            entry.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
            entry.size = String.valueOf(task.fileSize);
            WaLog.Builder suffixed = entry.setSuffix(FileUtils.getFileExtension(task.filePath, false));
            suffixed.ckUrl = "hold";
            suffixed.send();
        }
    }

    /**
     * Request 10 comes from the location settings opened by openLinkShare, and 11 from the data
     * roaming settings opened by checkNetworkThenShow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                // Location is checked again, since the user may come back without turning it on;
                // in that case a long toast is shown instead.
                if (CommonUtils.isLocationEnabled(this)) {
                    showLinkFragment(false);
                } else {
                    Toast.makeText(
                                    this,
                                    getResources().getString(R.string.g1),
                                    Toast.LENGTH_LONG)
                            .show();
                }
                break;
            case 11:
                showSessionFragment(true);
                break;
            default:
                break;
        }
    }

    /**
     * Updates only for this session's peer: the title always, and the adapter's thumbPath and
     * thumbType only when its thumbKey equals the user's id.
     */
    @Override
    public final void onItemSelected(UserInfo userInfo) {
        if (userInfo.userId.equals(peerId)) {
            titleView.setText(userInfo.name);
            if (adapter != null) {
                SessionAdapter adapter = SessionActivity.this.adapter;
                if (userInfo.userId.equals(adapter.thumbKey)) {
                    adapter.thumbPath = userInfo.name;
                    adapter.thumbType = userInfo.avatarIndex;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onRefresh() {
        PeerInfo self = SwofManager.getInstance().remoteDevice;
        if (self != null) {
            UserInfo user = new UserInfo(self.utdid);
            user.setName(self.name);
        }
    }
}
