package com.dorrorex.transport;

import android.app.IntentService;
import android.content.Intent;

/**
 * Intents are consumed and ignored. As an IntentService, it stops itself once its queue is empty.
 */
public class TransferService extends IntentService {

    /**
     * 構造方法
     */
    public TransferService() {
        super("TransferService");
    }

    /**
     * IntentService onHandleIntent callback, execute sync in the thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
