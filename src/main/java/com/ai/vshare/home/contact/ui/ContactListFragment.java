/*
 * Shows the contact list with its empty and loading states, and acts as the ContactView for a
 * ContactPresenter that it creates once its views are ready. The list reloads each time the
 * fragment resumes and whenever a device status or file-update callback arrives. Listener
 * registrations last from onAttach to onDetach, while the presenter's dispatcher registrations are
 * removed in onDestroy. Tapping a row opens a SessionActivity for that contact and logs the click.
 * Long-pressing any row except the feedback contact offers a delete option. Taps and onResult
 * adjust the unread counts on loaded rows in place.
 */
package com.ai.vshare.home.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.dialog.OptionDialog;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.home.contact.model.FileItem;
import com.ai.vshare.home.contact.presenter.ContactPresenter;
import com.ai.vshare.home.list.adapter.FileItemAdapter;
import com.ai.vshare.home.session.SessionActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.database.DeleteConnectTask;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.listener.RefreshListener;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.listener.SelectionListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class ContactListFragment extends BaseFragment implements ContactView, TransferCallback, ResultListener {
    FileItemAdapter adapter;
    private ListView listView;
    private View emptyView;
    private TextView emptyText;
    private View loadingView;
    private ContactPresenter presenter;

    @Override
    protected final void onViewReady(final View view) {
        super.onViewReady(view);
        listView = (ListView) view.findViewById(R.id.cg);
        listView.setSelector(CommonUtils.createRippleDrawable());
        emptyView = view.findViewById(R.id.jo);
        // This view is always hidden here.
        view.findViewById(R.id.dc).setVisibility(View.GONE);
        emptyText = (TextView) view.findViewById(R.id.dd);
        loadingView = view.findViewById(R.id.js);
        adapter = new FileItemAdapter(view.getContext());
        listView.setAdapter(adapter);
        // The presenter exists only after this runs. onResume, the device callbacks and onDestroy
        // all depend on it.
        presenter = new ContactPresenter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Every row opens with its id, name and avatar as extras, including the feedback
                // contact.
                FileItem fileItem = (FileItem) adapter.getItem(index);
                Intent intent = new Intent(getActivity(), SessionActivity.class);
                intent.putExtra("id", fileItem.id);
                intent.putExtra("name", fileItem.name);
                intent.putExtra("avatar", fileItem.avatar);
                getActivity().startActivity(intent);
                // The click log's ckUrl separates the feedback contact from ordinary contacts.
                if (StringUtils.sameContent(fileItem.id, "UCShare_Service")) {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.page = "fri";
                    builder.module = "fri";
                    builder.ckUrl = "robot";
                    builder.send();
                } else {
                    WaLog.Builder builder = new WaLog.Builder();
                    builder.logType = "ck";
                    builder.page = "fri";
                    builder.module = "fri";
                    builder.ckUrl = "u";
                    builder.send();
                }
                // Opening the feedback contact while it has unread messages clears the count on
                // the row and under the preference key, so later loads read zero from that key.
                if ("UCShare_Service".equals(fileItem.id) && fileItem.unreadCount > 0) {
                    fileItem.unreadCount = 0;
                    adapter.items.set(index, fileItem);
                    adapter.notifyDataSetChanged();
                    PrefsHelper.putInt("feekbackUnreadMsg", 0);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                if (adapter.getItem(index) instanceof FileItem) {
                    final FileItem item = (FileItem) adapter.getItem(index);
                    // The feedback contact cannot be deleted. A long press on it shows nothing but
                    // is still consumed.
                    if (!"UCShare_Service".equals(item.id)) {
                        final ContactListFragment fragment = ContactListFragment.this;
                        OptionDialog optionDialog = new OptionDialog(getContext(), new OptionDialog.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(OptionDialog.OptionItem option) {
                                OverlayTips.showReminder(fragment.getActivity(), item.name, item.id, new OverlayTips.OverlayCallback() {
                                    @Override
                                    public void onConfirm() {
                                    }

                                    @Override
                                    public boolean canDismiss() {
                                        RecordDbManager recordDbManager = RecordDbManager.getInstance();
                                        recordDbManager.handler.post(new DeleteConnectTask(recordDbManager, item.id, OverlayTips.isChecked()));
                                        SwofManager.getInstance().connectRemote();
                                        adapter.items.remove(item);
                                        adapter.notifyDataSetChanged();
                                        WaLog.Builder builder = new WaLog.Builder();
                                        builder.logType = "ck";
                                        builder.page = "fri";
                                        builder.module = "fri";
                                        // The log action records whether SwofManager reports a
                                        // connection right after connectRemote was called.
                                        builder.action = SwofManager.getInstance().isConnected ? "lk" : "uk";
                                        builder.ckUrl = "u_del";
                                        builder.send();
                                        return true;
                                    }

                                    @Override
                                    public void onViewReady(View view) {
                                    }
                                });
                            }
                        });
                        // The menu holds a single option, with id 2, that carries the long-pressed
                        // item.
                        optionDialog.addOption(new OptionDialog.OptionItem(2, view.getResources().getString(R.string.c5), item));
                        int[] locationOnScreen = new int[2];
                        // locationOnScreen[1] is the row's top edge on screen, which is the base
                        // for the menu's vertical position.
                        view.getLocationOnScreen(locationOnScreen);
                        int offset = (int) view.getResources().getDimension(R.dimen.v);
                        // Open the menu above the item when it would reach past the bottom of the screen
                        if (locationOnScreen[1] + offset >= (CommonUtils.getScreenHeight() - ((int) view.getResources().getDimension(R.dimen.at))) - CommonUtils.getStatusBarHeight(view.getContext())) {
                            // For example, take a row at y 1700 with offset 100, a screen height
                            // of 1920, an "at" dimension of 150 and a 60-pixel status bar. The
                            // limit is 1710, and 1800 reaches it, so the "az" dimension is
                            // subtracted to move the menu up.
                            offset -= (int) view.getResources().getDimension(R.dimen.az);
                        }
                        optionDialog.showAt((locationOnScreen[1] + offset));
                    }
                }
                // Returning true consumes the long press in every case, so no item click follows
                // it.
                return true;
            }
        });
    }

    public static ContactListFragment newInstance() {
        return new ContactListFragment();
    }

    @Override
    public final String getPageName() {
        return "fri";
    }

    @Override
    public final String getPageCategory() {
        return "fri";
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on each resume so that stored contacts and the current remote device are shown.
        presenter.onAction();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Registered here and removed in onDetach, so device and task callbacks reach the fragment
        // only while it is attached.
        SwofManager.getInstance().addListener(this);
        LinkedTaskManager.getInstance().addTaskListener(this);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        SwofManager.getInstance().removeListener(this);
        LinkedTaskManager.getInstance().removeTaskListener(this);
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.a6;
    }

    @Override
    public final void showContacts(ArrayList<FileItem> information) {
        if (information == null || information.size() <= 0) {
            emptyText.setText(R.string.cf);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            return;
        }
        // The given list becomes the adapter's backing list, so later in-place edits in
        // updateContact, onResult and the click handlers change it directly.
        adapter.items = information;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public final void showEmpty() {
        // Used when loading fails. Unlike showContacts, it leaves the loading view's visibility
        // unchanged.
        emptyText.setText(R.string.c2);
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public final void onFinished() {
    }

    @Override
    public final void onDeviceStatus(boolean connected, String uuid, Map<String, PeerInfo> peerInfos) {
        // Both device callbacks trigger a full reload. The other listener callbacks below do
        // nothing.
        presenter.onAction();
    }

    @Override
    public final void onDeviceFilesUpdated(boolean loadFile, String uuid, Map<String, PeerInfo> peerInfos) {
        presenter.onAction();
    }

    @Override
    public final void onFilesLoaded(Map<String, PeerInfo> peerInfos) {
    }

    @Override
    public final void onConnectionResult(boolean success, int what, String message) {
    }

    @Override
    public final void onStateChanged(int newState) {
    }

    @Override
    public final void onProgress(int fid, int percent) {
    }

    @Override
    public final void onFileStatus(int result, int type, int fid, String path) {
    }

    @Override
    public final void onEnabledChanged(boolean isEnabled) {
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in the ContactPresenter constructor.
        ShareEventDispatcher.getInstance().removeMessageListener((SelectionListener) presenter);
        ShareEventDispatcher.getInstance().removeCompletionListener((RefreshListener) presenter);
    }

    @Override
    public final void updateContact(UserInfo user) {
        FileItemAdapter fileItemAdapter = adapter;
        // Null users and blank ids are ignored. Otherwise only the first row with a matching id
        // gets the new name and avatar, and the adapter is refreshed once.
        if (user == null || StringUtils.isBlank(user.userId)) {
            return;
        }
        for (int i = 0; i < fileItemAdapter.items.size(); i++) {
            FileItem fileItem = fileItemAdapter.items.get(i);
            if (user.userId.equals(fileItem.id)) {
                fileItem.name = user.name;
                fileItem.avatar = user.avatarIndex;
                fileItemAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public final void onResult(int status, int unreadCount, boolean isFeedback) {
        // Status 0 changes nothing. Otherwise the online row shows the number of active linked
        // tasks, other rows drop to zero, and the feedback contact keeps its count.
        if (status != 0) {
            FileItemAdapter fileItemAdapter = adapter;
            int count = LinkedTaskManager.getInstance().activeTasks.size();
            Iterator<FileItem> iterator = fileItemAdapter.items.iterator();
            while (iterator.hasNext()) {
                FileItem fileItem = iterator.next();
                if (fileItem.online) {
                    fileItem.unreadCount = count;
                } else if (!"UCShare_Service".equals(fileItem.id)) {
                    fileItem.unreadCount = 0;
                }
            }
            fileItemAdapter.notifyDataSetChanged();
        }
    }
}
