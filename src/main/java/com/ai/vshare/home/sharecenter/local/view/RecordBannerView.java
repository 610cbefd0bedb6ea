package com.ai.vshare.home.sharecenter.local.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.theme.skin.ThemeManager;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.TransportTask;

import java.util.ArrayList;

/**
 * The banner under the category grid that leads to the received files: it shows how many files
 * the transfer records hold as received, counted again on each refresh.
 */
public class RecordBannerView extends TextView {

    /**
     * The text stays empty until the first count comes back from the records thread.
     */
    public RecordBannerView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        refresh();
    }

    public void refresh() {
        final RecordDbManager manager = RecordDbManager.getInstance();
        // The count is read on the record database's handler thread, and setText then has to run
        // on the main thread.
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<TransportTask> received = manager.getRecordsByType(0);
                // No records counts as zero.
                final int count = received == null ? 0 : received.size();
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setText(getResources().getString(R.string.panel_received_count, count));
                    }
                });
            }
        });
    }
}
