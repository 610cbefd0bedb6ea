/*
 * Builds the contact list from stored peer records, adds each peer's latest transfer as a status
 * line, and makes sure the feedback contact is present. load posts a ConnectLoadTask to the
 * RecordDbManager handler. Its callback maps each PeerInfo to a FileItem, looks up that peer's
 * last transfer, and hands the list and the given intent to the caller's LoadCallback.
 * createFeedbackContact builds the fixed feedback entry, which is used when the stored list lacks
 * it and when the database returns null.
 */
package com.ai.vshare.home.contact.model;

import android.content.Intent;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.ai.vshare.home.share.loader.DataLoader;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.database.ConnectLoadTask;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.StringUtils;

import java.util.ArrayList;

public final class ContactLoader implements DataLoader<FileItem> {

    @Override
    public final void load(final DataLoader.LoadCallback<FileItem> callback, final Intent intent) {
        RecordDbManager recordDbManager = RecordDbManager.getInstance();
        final RecordDbManager.LoadCallback<PeerInfo> callback1 = new RecordDbManager.LoadCallback<PeerInfo>() {
            @Override
            public final void onSuccess(ArrayList<PeerInfo> info) {
                ArrayList<FileItem> results = new ArrayList<>();
                boolean hasSendFeedback = false;
                if (info != null) {
                    for (PeerInfo peerInfo : info) {
                        FileItem item = new FileItem();
                        item.name = peerInfo.name;
                        item.avatar = peerInfo.avatarIndex;
                        item.id = peerInfo.utdid;
                        item.lastActive = peerInfo.lastSeen;
                        // Each peer costs one extra lookup of its most recent transfer by utdid.
                        // When no transfer is found, status stays null.
                        CompletedTransportTask task = RecordDbManager.getInstance().getTransferByUid(peerInfo.utdid);
                        if (task != null) {
                            String status = "";
                            // Only fileType codes 0, 1, 2, 3, 5 and 6 get a label. Any other code
                            // leaves status empty, so a type-4 transfer of photo.jpg yields the
                            // status " photo.jpg".
                            switch (task.fileType) {
                                case 5:
                                    status = VShareApplication.getAppContext().getResources().getString(R.string.cu);
                                    break;
                                case 6:
                                    status = VShareApplication.getAppContext().getResources().getString(R.string.af);
                                    break;
                                case 2:
                                    status = VShareApplication.getAppContext().getResources().getString(R.string.i_);
                                    break;
                                case 3:
                                    status = VShareApplication.getAppContext().getResources().getString(R.string.i1);
                                    break;
                                case 0:
                                    status = VShareApplication.getAppContext().getResources().getString(R.string.cp);
                                    break;
                                case 1:
                                    status = VShareApplication.getAppContext().getResources().getString(R.string.aj);
                                    break;
                            }
                            item.status = status + " " + task.fileName;
                        }
                        results.add(item);
                        // This check runs after the transfer status was set, so for the feedback
                        // contact the fixed status and the unread count read from preferences
                        // replace whatever the lookup produced.
                        if (StringUtils.sameContent(item.id, "UCShare_Service")) {
                            hasSendFeedback = true;
                            item.status = AppContextHolder.context.getResources().getString(R.string.j);
                            item.unreadCount = PrefsHelper.getInt("feekbackUnreadMsg");
                        }
                    }

                    // The feedback contact is always listed; store it when it is not known yet
                    if (!hasSendFeedback) {
                        FileItem item = createFeedbackContact();
                        results.add(item);

                        // The new feedback contact is written back as a PeerInfo with the same
                        // name, avatar and id.
                        PeerInfo peerInfo = new PeerInfo();
                        peerInfo.name = item.name;
                        peerInfo.avatarIndex = item.avatar;
                        peerInfo.utdid = item.id;
                        RecordDbManager.getInstance().saveConnect(peerInfo);


                        // A transfer record is saved asynchronously with fileType 8, state 0 and
                        // the current time. Its name is the same string used as the feedback
                        // contact's status.
                        TransportTask transportTask = new TransportTask();
                        transportTask.fileType = 8;
                        transportTask.fileName = AppContextHolder.context.getResources().getString(R.string.j);
                        transportTask.utdid = item.id;
                        transportTask.state = 0;
                        transportTask.beginTime = System.currentTimeMillis();
                        RecordDbManager.getInstance().saveTransferAsync(transportTask);
                    }
                } else {
                    // A null result from the database still yields a one-item list holding the
                    // feedback contact, but nothing is persisted on this path.
                    results.add(createFeedbackContact());
                }
                callback.onLoaded(results, intent);
            }

            @Override
            public final void onError() {
                // Failures go straight to the caller, and no partial list is delivered.
                callback.onError();
            }
        };
        recordDbManager.handler.post(new ConnectLoadTask(recordDbManager, callback1));
    }

    /**
     * Avatar -1 and the fixed id set this entry apart from real peers. Its unread count comes from
     * the same preference key that the list fragment clears when the entry is opened.
     */
    public static FileItem createFeedbackContact() {
        FileItem item2 = new FileItem();
        item2.name = AppContextHolder.context.getResources().getString(R.string.i);
        item2.avatar = -1;
        item2.id = "UCShare_Service";
        item2.status = AppContextHolder.context.getResources().getString(R.string.j);
        item2.unreadCount = PrefsHelper.getInt("feekbackUnreadMsg");
        return item2;
    }
}
