/*
 * Bottom action bar for the file manager. setSelectionMode swaps the normal bar for a cancel,
 * selected-count and select-all row, and setEditMode swaps bottomBar with editBar. Taps are passed
 * on to a BottomViewListener, a CopyListener or every registered SelectListener; the view itself
 * only changes which parts are visible. It registers with LinkedTaskManager as a StartListener so
 * that onStart2 can refresh the select-all label and the selected count from the pending file set.
 * The constructor and show register it; hide and detaching unregister it.
 */
package com.ai.vshare.home.sharecenter.local.folderopen;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.listener.BottomViewListener;
import com.ai.vshare.listener.CopyListener;
import com.ai.vshare.listener.SelectListener;
import com.ai.vshare.theme.skin.ThemeManager;
import com.dorrorex.listener.StartListener;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.CommonUtils;

import java.util.HashSet;

/**
 * 底部操作栏。
 */
public class FileManagerBottomView extends LinearLayout implements View.OnClickListener, StartListener {


    private BottomViewListener bottomViewListener;
    private FileSelectViewListener selectViewListener;
    private CopyListener copyListener;
    /**
     * True means the next select-all tap selects everything; onStart2 sets it to false when any
     * listener reports all selected.
     */
    private boolean selectAll = true;
    /**
     * A set, so adding the same listener twice still gives one callback per tap.
     */
    private HashSet<SelectListener> listeners = new HashSet<>();
    /**
     * Always true after construction, so the hide check at the end of the constructor does not
     * remove the left button.
     */
    private boolean leftEnabled = true;
    private boolean withoutEditState = false;
    private boolean leftAlwaysShow = false;
    protected Rect rect = new Rect();
    private static int MODE_NORMAL = 0;
    private static int MODE_SELECT = 1;
    private static int MODE_COPY = 2;

    private TextView selectedCountView;
    private TextView cancelView;
    private TextView selectAllView;
    private TextView rightView;
    private TextView leftView;
    private LinearLayout normalBar;
    private TextView copyView;
    private LinearLayout editBar;
    private TextView dismissView;
    private RelativeLayout bottomBar;

    public FileManagerBottomView(Context context) {
        this(context, null);
    }

    public FileManagerBottomView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public FileManagerBottomView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        leftEnabled = true;
        LayoutInflater.from(context).inflate(R.layout.files_manager_bottom, this, true);
        selectedCountView = (TextView) findViewById(R.id.s2);
        cancelView = (TextView) findViewById(R.id.s3);
        selectAllView = (TextView) findViewById(R.id.sd);
        rightView = (TextView) findViewById(R.id.s4);
        leftView = (TextView) findViewById(R.id.sg);
        normalBar = (LinearLayout) findViewById(R.id.ht);
        copyView = (TextView) findViewById(R.id.d0);
        editBar = (LinearLayout) findViewById(R.id.d1);
        dismissView = (TextView) findViewById(R.id.bd);
        bottomBar = (RelativeLayout) findViewById(R.id.i6);

        cancelView.setText(getResources().getString(R.string.jr));
        selectedCountView.setText(getResources().getString(R.string.by));
        selectAllView.setText(getResources().getString(R.string.files_select_all));
        rightView.setText(getResources().getString(R.string.le));
        copyView.setText(getResources().getString(R.string.jb));
        dismissView.setText(getResources().getString(R.string.files_copy_cancel));

        rightView.setOnClickListener(this);
        leftView.setOnClickListener(this);
        selectedCountView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        dismissView.setOnClickListener(this);
        copyView.setOnClickListener(this);

        // Starts in the normal bar with bottomBar visible and editBar gone.
        setSelectionMode(false);
        setEditMode(true);

        // Registration is matched by removal in onDetachedFromWindow and hide.
        LinkedTaskManager.getInstance().addFileListener(this);
        if (!leftEnabled && !leftAlwaysShow) {
            leftView.setVisibility(GONE);
        }
        findViewById(R.id.aq).setBackgroundColor(ThemeManager.getInstance().getColor(R.color.c9));
        setBackgroundColor(ThemeManager.getInstance().getColor(R.color.c1));
        leftView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        cancelView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        selectedCountView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        selectAllView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        rightView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        copyView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        dismissView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));

        // Overrides the c8 colour set just above: the count starts in the ca colour until onStart2
        // finds pending files.
        selectedCountView.setTextColor(ThemeManager.getInstance().getColor(R.color.ca));

        cancelView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        selectedCountView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        rightView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        leftView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        copyView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        dismissView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
        selectAllView.setBackgroundDrawable(CommonUtils.createRippleDrawable());
    }

    public void setBottomViewListener(BottomViewListener bottomViewListener) {
        this.bottomViewListener = bottomViewListener;
    }

    public void setOnFileSelectViewListener(FileSelectViewListener selectListener) {
        this.selectViewListener = selectListener;
    }

    public void setOnCopyListener(CopyListener l) {
        this.copyListener = l;
    }

    public final void addListener(SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LinkedTaskManager.getInstance().removeFileListener(this);
    }

    public final void setEditMode(boolean value) {
        // true shows bottomBar and hides editBar; false does the reverse.
        bottomBar.setVisibility(value ? VISIBLE : GONE);
        editBar.setVisibility(value ? GONE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sd) {
            if (selectAll) {
                for (SelectListener iSelectListener : listeners) {
                    iSelectListener.selectAll();
                }

            } else {
                for (SelectListener iSelectListener : listeners) {
                    iSelectListener.cancelSelectAll();
                }

            }
        } else if (id == R.id.s3) {
            if (bottomViewListener != null) {
                bottomViewListener.onCancel();
            }

        } else if (id == R.id.s2) {
            if (bottomViewListener != null) {
                bottomViewListener.onSelectedClick();
            }

        } else if (id == R.id.s4) {
            // Unless the owner turned it off with setWithoutEditState, the right button first
            // enters selection mode, which also refreshes the labels.
            if (!withoutEditState) {
                setSelectionMode(true);
            }
            if (bottomViewListener != null) {
                bottomViewListener.onRightClick();
            }

        } else if (id == R.id.d0) {

            // Confirming the copy returns to the normal bottom bar before the callback runs;
            // dismissing does the same.
            setEditMode(true);

            if (copyListener != null) {
                copyListener.onCopy();
            }
        } else if (id == R.id.bd) {

            // Dismissing copy also returns to bottomBar before the callback runs.
            setEditMode(true);
            if (copyListener != null) {
                copyListener.onCancelCopy();
            }

        } else if (id == R.id.sg) {
            if (bottomViewListener != null) {
                bottomViewListener.onLeftClick();
            }
        }
    }

    /**
     * Static, so every instance writes to the same array and the point from the last laid-out bar
     * wins.
     */
    public static final int[] location = new int[2];

    public final void hide() {
        if (this.getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
        }
        LinkedTaskManager.getInstance().removeFileListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        getLocationInWindow(location);
        // x is half the screen width and y is the bar's vertical middle in window coordinates: for
        // example, a top of 1800 and a height of 120 give y = 1860.
        location[0] = CommonUtils.getScreenWidth() / 2;
        location[1] = location[1] + this.getMeasuredHeight() / 2;
    }

    public final void setSelectionMode(boolean selectable) {
        if (selectable) {
            cancelView.setVisibility(VISIBLE);
            selectedCountView.setVisibility(VISIBLE);
            selectAllView.setVisibility(VISIBLE);
            normalBar.setVisibility(GONE);
            // Brings the select-all label and count up to date as soon as the selection row
            // appears.
            onStart2();

        } else {
            cancelView.setVisibility(GONE);
            selectedCountView.setVisibility(GONE);
            selectAllView.setVisibility(GONE);
            normalBar.setVisibility(VISIBLE);
        }
    }

    public final void show() {
        if (getVisibility() == View.GONE) {
            this.setVisibility(View.VISIBLE);
        }
        // Registers again after hide so that selection changes refresh the bar.
        LinkedTaskManager.getInstance().addFileListener(this);
    }

    @Override
    public final void onStart2() {
        //设置全选按钮
        boolean hasSelected = false;
        for (SelectListener listener : listeners) {
            // One listener that reports all selected is enough to switch the button to
            // unselect-all.
            if (listener.isAllSelected()) {
                hasSelected = true;
                break;
            }
        }

        if (hasSelected) {
            selectAllView.setText(R.string.files_unselect_all);
            selectAll = false;
        } else {
            selectAllView.setText(R.string.files_select_all);
            selectAll = true;
        }

        //已选数量
        int count = LinkedTaskManager.getInstance().pendingFiles.size();
        // For example, 3 pending files show the by label followed by (3) in colour c8; zero shows
        // the plain label in colour ca.
        if (selectedCountView != null && count != 0) {
            selectedCountView.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
            selectedCountView.setText(getResources().getString(R.string.by) + "(" + count + ")");
        } else if(selectedCountView != null){
            selectedCountView.setTextColor(ThemeManager.getInstance().getColor(R.color.ca));
            selectedCountView.setText(getResources().getString(R.string.by));
        }
    }

    public void setWithoutEditState(boolean withoutEditState) {
        this.withoutEditState = withoutEditState;
    }

    //设置左边按钮文字
    public void setLeftTextView(String str) {
        leftView.setText(str);
    }

    public void setRightTextView(String name) {
        rightView.setText(name);
    }

    public void setLeftTextShowAlaways(boolean showAlaways) {
        leftAlwaysShow = showAlaways;
        // The left button becomes visible whatever value is passed.
        leftView.setVisibility(VISIBLE);
    }
}
