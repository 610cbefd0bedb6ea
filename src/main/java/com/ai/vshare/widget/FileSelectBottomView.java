/*
 * Bottom bar for a file selection: it shows an icon, a selected count and a formatted size text,
 * and turns taps on three child views into start, pause and stop calls on a StateListener. setMB
 * fills a string resource with the size, and setMselectTxt picks which resource later setMB calls
 * use. After each layout, the view writes a point into a static shared array: the screen's
 * horizontal center, and the vertical middle of this bar in window coordinates.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.events.listener.StateListener;
import com.dorrorex.util.CommonUtils;

public class FileSelectBottomView extends LinearLayout implements View.OnClickListener {
    private ImageView iconView;
    private TextView countView;
    private TextView sizeView;
    private LinearLayout actionLayout;

    private StateListener fileSelectListener;

    public FileSelectBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.v, this, true);
        iconView = findViewById(R.id.cy);
        countView = findViewById(R.id.cz);
        actionLayout = findViewById(R.id.al);
        sizeView = findViewById(R.id.jc);
        // selectTextResId already holds its default here, because field initializers run before
        // the constructor body after super.
        setMB("0 B");
        iconView.setOnClickListener(this);
        countView.setOnClickListener(this);
        actionLayout.setOnClickListener(this);
    }

    public FileSelectBottomView(Context context) {
        this(context, null);
    }

    public FileSelectBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setOnFileSelectViewListener(StateListener listener) {
        this.fileSelectListener = listener;
    }

    private int selectTextResId = R.string.du;

    /**
     * Affects only later setMB calls; the text already shown stays until setMB runs again.
     */
    public void setMselectTxt(int selectTxt) {
        this.selectTextResId = selectTxt;
    }

    public void setMB(String s) {
        // The resource string is used as a format pattern with s as its argument.
        sizeView.setText(String.format(getResources().getString(selectTextResId), s));
    }

    public void setSelectNum(int count) {
        // Counts above 99 are capped, so 150 shows as "99+"; zero and negative values show as they
        // are.
        countView.setText(count <= 99 ? String.valueOf(count) : "99+");
    }

    public void onClick(View arg0) {
        // The three clickable views map to start, pause and stop; with no listener set, taps do
        // nothing.
        switch (arg0.getId()) {
            case R.id.cy:
                if (fileSelectListener != null) {
                    fileSelectListener.start();
                }
                break;
            case R.id.cz:
                if (fileSelectListener != null) {
                    fileSelectListener.pause();
                }
                break;

            case R.id.al:
                if (fileSelectListener != null) {
                    fileSelectListener.stop();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Static and public, so all instances write to and read from the same two-element array.
     */
    public static final int[] location = new int[2];

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Fills the array with this view's top-left corner in window coordinates before it is
        // adjusted.
        this.getLocationInWindow(location);
        location[0] = CommonUtils.getScreenWidth() / 2;
        // Turns the top edge into the vertical middle; for example, top 1800 with height 120 gives
        // 1860.
        location[1] += this.getMeasuredHeight() / 2;
    }
}
