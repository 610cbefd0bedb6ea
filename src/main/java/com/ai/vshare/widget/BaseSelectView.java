/*
 * Hosts a bottom selection bar and a popup listing the selected files, and hides both after
 * construction. Clicks on the bar pass through this view to the listener set by
 * setOnFileSelectViewListener. A center click also opens or closes the popup. The count in
 * selectNum, set by setSelectData or setSelectNum, decides whether the popup may open, so data
 * must be supplied before a center click can open it.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseActivity;
import com.ai.vshare.home.sharecenter.local.view.FileSelectBottomView;
import com.ai.vshare.callback.FileSelectCallback;
import com.dorrorex.bean.FileBean;
import com.dorrorex.listener.TransferListener;
import com.dorrorex.utils.DensityUtil;

import java.util.List;

/**
 * 支持选择的View
 */

public class BaseSelectView extends FrameLayout {
    protected FileSelectBottomView selectEditView;
    protected BaseSelectPopuWindow selectPopupWindow;
    protected FileSelectCallback mListener;
    /**
     * Count of selected files; a center click opens the popup only while this is above zero.
     */
    private int selectNum = 0;

    public BaseSelectView(Context context) {
        this(context, null);
    }

    public BaseSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public BaseSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.a4, this, true);
        selectEditView = (FileSelectBottomView) findViewById(R.id.as);
        selectPopupWindow = (BaseSelectPopuWindow) findViewById(R.id.ka);
        selectPopupWindow.setVisibility(GONE);
        selectEditView.setVisibility(View.GONE);
        setFocusable(true);
        // Each bar click is relayed to mListener when one is set; a null listener drops the event.
        selectEditView.setOnFileSelectViewListener(new FileSelectCallback() {
            @Override
            public void onLeftClick() {
                if (mListener != null) {
                    mListener.onLeftClick();
                }
            }

            @Override
            public void onCenterClick() {
                // An open popup is dismissed, and a closed one opens only with a count above zero.
                // The outer listener is told in every case, even when nothing opened.
                if (selectPopupWindow.isShown()) {
                    selectPopupWindow.dismiss();
                } else if (selectNum > 0) {
                    selectPopupWindow.setVisibility(VISIBLE);
                    selectPopupWindow.resetSelectState();
                    int[] location = new int[2];
                    // For example, a popup top at y 40 px in a window whose status bar is 60 px
                    // tall counts as under the status bar, since 40 <= 60.
                    selectPopupWindow.getLocationInWindow(location);
                    // 弹窗顶部进入状态栏区域时调整状态栏
                    if (location[1] <= DensityUtil.getStatusBarHeight(selectPopupWindow.getContext())) {
                        DensityUtil.adjustStatusBar(BaseActivity.getCurrentActivity(), true);
                    }
                }
                if (mListener != null) {
                    mListener.onCenterClick();
                }
            }

            @Override
            public void onRightClick() {
                if (mListener != null) {
                    mListener.onRightClick();
                }
            }
        });
    }

    public void setOnFileSelectViewListener(FileSelectCallback listener) {
        mListener = listener;
    }

    public void setBottomCenterText(int text) {
        selectEditView.setSelectTxt(text);
    }

    public void setSelectContent(String content) {
    }

    public void setSelectText(String selectedNumber) {
    }

    /**
     * A null list is ignored and keeps the old count. An empty list sets the count to 0, so the
     * next center click does not open the popup.
     */
    public void setSelectData(List<FileBean> list) {
        if (list == null) return;
        selectPopupWindow.setData(list);
        setSelectNum(list.size());
    }

    /**
     * Keeps the count here for the center-click check and mirrors it on the bar.
     */
    public final void setSelectNum(int selectNumber) {
        selectNum = selectNumber;
        selectEditView.setSelectNum(selectNum);
    }

    public void setSelectListener(TransferListener listener) {
        selectPopupWindow.setSelectListener(listener);
    }

    public final void hideSelectViews() {
        selectPopupWindow.setVisibility(GONE);
        selectEditView.setVisibility(View.GONE);
    }

    /**
     * Unlike hideSelectViews, this also makes this view itself visible; the popup is left as it
     * was.
     */
    public final void showSelectViews() {
        setVisibility(View.VISIBLE);
        selectEditView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when an open popup was dismissed, so the caller knows whether the event
     * was used.
     */
    public final boolean dismissPopup() {
        if (selectPopupWindow.isShown()) {
            selectPopupWindow.dismiss();
            return true;
        }
        return false;
    }

    public interface ItemSelectListener {
        void onItemSelected(FileBean item);
    }

}
