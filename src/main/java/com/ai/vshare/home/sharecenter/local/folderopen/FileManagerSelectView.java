/*
 * Holds a FileManagerBottomView and a FileSelectPopuWindow, both hidden at first, and decides when
 * the bottom bar appears. onStart2 shows the bar while any file is pending, while the popup is
 * shown, or while permanentShow is set, and hides it otherwise. The constructor registers the view
 * with LinkedTaskManager and with the popup's dismiss listeners so that both can call onStart2.
 */
package com.ai.vshare.home.sharecenter.local.folderopen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.ai.vshare.R;
import com.ai.vshare.widget.FileSelectPopuWindow;
import com.dorrorex.listener.StartListener;
import com.dorrorex.transport.LinkedTaskManager;

/**
 * 文件选择栏。
 */
public class FileManagerSelectView extends FrameLayout implements StartListener {
    private FileSelectViewListener selectListener;
    private FileManagerBottomView bottomView;
    private FileSelectPopuWindow popupWindow;
    private boolean permanentShow;

    public FileManagerSelectView(Context context) {
        this(context, null);
    }

    public FileManagerSelectView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public FileManagerSelectView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        LayoutInflater.from(context).inflate(R.layout.files_manager_select, this, true);
        bottomView = (FileManagerBottomView)findViewById(R.id.as);
        popupWindow = (FileSelectPopuWindow)findViewById(R.id.ka);
        popupWindow.setVisibility(GONE);
        bottomView.setVisibility(GONE);
        setFocusable(true);
        bottomView.setOnFileSelectViewListener(new FileSelectViewListener() {
        });
        // Registered for selection changes and never removed here.
        LinkedTaskManager.getInstance().addFileListener(this);
        // Lets the popup's dismissal run onStart2, so the bar hides once no file is pending and
        // permanentShow is off.
        popupWindow.dismissListeners.add(this);

    }

    public void setOnFileSelectViewListener(FileSelectViewListener selectListener) {
        this.selectListener = selectListener;

    }

    @Override
    public final void onStart2() {
        if ((LinkedTaskManager.getInstance().pendingFiles.size() > 0 || popupWindow.isShown())|| permanentShow) {
            bottomView.setVisibility(VISIBLE);

        } else {
            bottomView.setVisibility(GONE);
        }
    }


    public final void hide() {
        popupWindow.setVisibility(GONE);
        // Hides both parts directly without checking pending files; the next onStart2 call may
        // show the bar again.
        bottomView.setVisibility(GONE);
    }

    public void setPermanentShow(boolean permanentShow) {
        this.permanentShow = permanentShow;
        // Applies the new flag at once instead of waiting for the next selection change.
        onStart2();
    }

}
