/*
 * Loads the saved peer list by calling RecordDbManager.getConnects on whatever thread runs this
 * task. It then reports the result: onSuccess with the list, or onError when getConnects returns
 * null because the database was missing or the query failed.
 */
package com.dorrorex.database;

import com.dorrorex.model.PeerInfo;

import java.util.ArrayList;

/**
 * ConnectLoadTask to query connects
 */

public final class ConnectLoadTask implements Runnable {
    final RecordDbManager manager;
    final RecordDbManager.LoadCallback callback;

    public ConnectLoadTask(RecordDbManager manager, RecordDbManager.LoadCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final ArrayList<PeerInfo> peers = manager.getConnects();
        if (peers != null) {
            callback.onSuccess(peers);
        } else {
            callback.onError();
        }
    }
}
