/*
 * Mediates between ContactLoader and a ContactView. Each onAction starts a load with this
 * presenter as the callback, and results or errors reach the view on the main thread. Before
 * display, the entry matching SwofManager's remote device is marked online and given the number of
 * active linked tasks. The list is then sorted. The constructor registers with
 * ShareEventDispatcher for selection and refresh events, and the view must remove those
 * registrations later.
 */
package com.ai.vshare.home.contact.presenter;

import android.content.Intent;

import com.ai.vshare.base.callback.Callback;
import com.ai.vshare.home.contact.model.ContactLoader;
import com.ai.vshare.home.contact.model.FileItem;
import com.ai.vshare.home.contact.ui.ContactView;
import com.ai.vshare.home.share.loader.DataLoader;
import com.dorrorex.ShareEventDispatcher;
import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.listener.RefreshListener;
import com.dorrorex.listener.SelectionListener;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;
import com.dorrorex.transport.LinkedTaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class ContactPresenter implements Callback,
        DataLoader.LoadCallback<FileItem>,
        RefreshListener,
        SelectionListener {

    private ContactLoader loader = new ContactLoader();
    ContactView view;

    /**
     * Online items sort ahead of the rest. Others go by lastActive descending, so activity at 200
     * comes before activity at 100, and equal times compare as 0.
     */
    Comparator<FileItem> comparator = new Comparator<FileItem>() {
        @Override
        public final int compare(FileItem o1, FileItem o2) {
            if (o1.online) {
                return -1;
            } else if (o2.online) {
                return 1;
            } else {
                if (o1.lastActive > o2.lastActive) {
                    return -1;
                } else if (o1.lastActive == o2.lastActive) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    };

    public ContactPresenter(ContactView contactView) {
        view = contactView;
        ShareEventDispatcher.getInstance().addMessageListener((SelectionListener) this);
        ShareEventDispatcher.getInstance().addCompletionListener((RefreshListener) this);
    }

    @Override
    public final void onAction() {
        // No intent is passed, so onLoaded receives null for it.
        loader.load(this, null);
    }

    @Override
    public final void onLoaded(final ArrayList<FileItem> info, final Intent intent) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                PeerInfo peerInfo = SwofManager.getInstance().remoteDevice;
                if (peerInfo != null) {
                    for (FileItem item : info) {
                        // Only the first entry whose id matches the remote device's utdid is
                        // marked online, and the loop stops there.
                        if (item.id.equals(peerInfo.utdid)) {
                            item.online = true;
                            item.unreadCount = LinkedTaskManager.getInstance().activeTasks.size();
                            break;
                        }
                    }
                }
                Collections.sort(info, comparator);
                view.showContacts(info);
            }
        };
        // Marking, sorting and showing all run on the main thread, because the results arrive from
        // the task posted to the database handler.
        ThreadUtils.runOnMainThread(runnable);
    }

    @Override
    public final void onError() {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                view.showEmpty();
            }
        };
        ThreadUtils.runOnMainThread(runnable);
    }

    @Override
    public final void onItemSelected(UserInfo user) {
        view.updateContact(user);
    }

    @Override
    public final void onRefresh() {
        PeerInfo remoteDevice = SwofManager.getInstance().remoteDevice;
        if (remoteDevice != null) {
            // Only the id and name are copied from the remote device before the view updates the
            // matching row.
            UserInfo userInfo = new UserInfo(remoteDevice.utdid);
            userInfo.setName(remoteDevice.name);
            view.updateContact(userInfo);
        }
    }
}
