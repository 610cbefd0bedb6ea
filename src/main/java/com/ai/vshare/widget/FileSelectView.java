/*
 * Inflates a layout holding a bottom bar and a popup, both hidden at first. Bottom-bar events are
 * forwarded to an optional outer StateListener, and start also clears FileManager's selection.
 * Between attach and detach the view is registered with FileManager as a StartListener. onStart2
 * reads selectedItems and selectedSize to either show the bar with the count and formatted size or
 * hide it.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ai.vshare.R;
import com.ai.vshare.events.listener.StateListener;
import com.ai.vshare.home.me.filemanager.FileManager;
import com.ai.vshare.util.FormatUtils;
import com.dorrorex.listener.StartListener;

/**
 * Bottom bar and selection popup that follow FileManager's selection; listens to its changes while
 * attached to a window.
 */
public class FileSelectView extends FrameLayout implements StartListener {
    private FileSelectBottomView bottomView;
    private FileSelectPopuWindow popupWindow;
    public StateListener listener;

    public FileSelectView(Context context) {
        this(context, null);
    }

    public FileSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FileSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with attachToRoot true makes the children part of this view, so the
        // findViewById lookups below must come after this line.
        LayoutInflater.from(context).inflate(R.layout.a2, this, true);
        bottomView = (FileSelectBottomView) findViewById(R.id.a9);
        popupWindow = (FileSelectPopuWindow) findViewById(R.id.f6);
        // Both parts start hidden, and the bar only reappears once onStart2 finds a selection or
        // an open popup.
        popupWindow.setVisibility(GONE);
        popupWindow.setType(1);
        bottomView.setVisibility(GONE);
        bottomView.setMselectTxt(R.string.dv);
        setFocusable(true);

        bottomView.setOnFileSelectViewListener(new StateListener() {
            @Override
            public void start() {
                // listener stays null until setOnFileSelectViewListener is called, so every
                // forward is null-guarded.
                if (listener != null) {
                    listener.start();
                }

                // The outer listener runs before the selection is cleared, so it still sees the
                // selected items.
                FileManager.getInstance().clearSelected();
            }

            @Override
            public void pause() {
                // Toggle the popup showing the current selection
                if (popupWindow.isShown()) {
                    popupWindow.hide();
                } else {
                    // Refreshing before showing makes the popup open on the current selection, not
                    // a stale one.
                    popupWindow.refresh();
                    popupWindow.setVisibility(VISIBLE);
                }
                if (listener != null) {
                    listener.pause();
                }
            }

            @Override
            public void stop() {
                if (listener != null) {
                    listener.stop();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FileManager.getInstance().addChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing in detach mirrors the add in attach, so FileManager keeps no reference to a
        // detached view.
        FileManager.getInstance().removeChangeListener(this);
    }

    public void setOnFileSelectViewListener(StateListener listener) {
        this.listener = listener;
    }
    @Override
    public void onStart2() {
        int num = FileManager.getInstance().selectedItems.size();
        // An open popup keeps the bar visible even with nothing selected; e.g. after removing
        // every item from the popup, the bar shows 0.
        if (num > 0 || popupWindow.isShown()) {
            bottomView.setVisibility(VISIBLE);
            bottomView.setSelectNum(num);
            bottomView.setMB(FormatUtils.formatFileSize(FileManager.getInstance().selectedSize));
        } else {
            bottomView.setVisibility(GONE);
        }
    }

    /**
     * The selection is left untouched, so a later onStart2 with items selected brings the bar
     * back.
     */
    public void hideAll() {
        popupWindow.setVisibility(GONE);
        bottomView.setVisibility(GONE);
    }
}
