/*
 * A title bar that, once enabled, listens to TransferManager. It swaps between its select view and
 * its default view depending on whether any transfer tasks exist. Registration follows setEnable
 * and is dropped on detach.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dorrorex.listener.TransferListener;
import com.dorrorex.transport.TransferManager;

/**
 * 有传输任务时显示选择视图的标题栏
 */
public class SingleSourceTitleBar extends UCShareTitleBar implements TransferListener {

    /**
     * Gates onTransferChanged, so callbacks that arrive while disabled change nothing.
     */
    protected boolean enabled;

    public SingleSourceTitleBar(Context context) {
        super(context);
    }

    public SingleSourceTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SingleSourceTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnable(boolean enable) {
        enabled = enable;
        if (enable) {
            TransferManager.getInstance().registerListener(this);
        } else {
            TransferManager.getInstance().unregisterListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here stops the manager from calling a bar that is no longer in a window,
        // even if setEnable(false) was never called.
        TransferManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Besides the superclass handling, the cancel view pauses every transfer in the manager.
        if (v == cancelView) {
            TransferManager.getInstance().pauseAll();
        }
    }

    @Override
    public final void onTransferChanged(boolean recent) {
        if (!enabled) {
            return;
        }

        if (TransferManager.getInstance().getTasks().size() > 0) {
            setSelectViewEnable(true);
            refreshSelectView();
        } else {
            setSelectViewEnable(false);
        }
    }

    public void setSelectViewEnable(boolean enabled) {
        selectView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        defaultView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }
}
