/*
 * Maps the selection bar's three callbacks onto HomeActivity and logs each tap under module
 * "home". start clears the selection, pause toggles the file popup, and stop logs the pending file
 * count, then sends the files or starts the location check through handlePopupAction(2). onCreate
 * attaches this listener with setOnFileSelectViewListener. Each log carries the name of the last
 * looked-up tab as its page.
 */
package com.ai.vshare.home;

import com.ai.vshare.events.listener.StateListener;
import com.dorrorex.SwofManager;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;

final class SelectionBarListener implements StateListener
{
    final HomeActivity activity;

    SelectionBarListener(HomeActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void start()
    {
        // The selection is cleared before the log is built, so the logged page is read afterwards.
        this.activity.resetSelection();
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "";
        builder.module = "home";
        builder.action = SwofManager.getInstance().isConnected ? "" : "";
        builder.ckUrl = "cancel";
        builder.page = this.activity.getCurrentPageName();
        builder.send();
    }

    @Override
    public final void pause()
    {
        this.activity.handlePopupAction(1);
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "";
        builder.module = "home";
        builder.action = SwofManager.getInstance().isConnected ? "" : "";
        builder.ckUrl = "";
        builder.page = this.activity.getCurrentPageName();
        builder.send();
    }

    @Override
    public final void stop()
    {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "";
        builder.module = "home";
        builder.action = SwofManager.getInstance().isConnected ? "" : "";
        builder.ckUrl = "";
        // The count is taken before handlePopupAction(2) sends the files, so the log records the
        // selection as it was.
        WaLog.Builder countedBuilder = builder.setCount(LinkedTaskManager.getInstance().pendingFiles.size());
        countedBuilder.page = this.activity.getCurrentPageName();
        countedBuilder.putExtra("locat", "two").send();
        this.activity.handlePopupAction(2);
    }
}
