/*
 * Callback interfaces for the session screen: one hands over a loaded list of tasks, the other
 * reports entering or leaving select mode.
 */
package com.ai.vshare.home.session;

import com.ai.vshare.base.callback.Callback;
import com.dorrorex.model.TransportTask;

import java.util.ArrayList;

public interface SessionCallbacks {
    interface ListCallback {
        void onItemsLoaded(ArrayList<TransportTask> list);
    }

    interface SelectionCallback extends Callback {
        void onSelectionChanged(boolean isSelectMode);
    }
}
