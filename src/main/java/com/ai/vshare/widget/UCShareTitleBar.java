/*
 * A two-row title bar. Inflating files_title_bar into this vertical LinearLayout gives a default
 * row (back, title, search) above a select row (select-all, cancel). The flags selectState and
 * isFileSelectView decide which rows show, and every setter that changes them calls
 * refreshSelectView so the rows match the flags. Clicks on the four buttons go to the
 * TitleBarListener. The select-all button also flips allSelected, which picks its label, so the
 * button acts as a toggle.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.listener.SelectStateCallback;
import com.ai.vshare.listener.TitleBarListener;

/**
 * Title bar of the share-center and file-browser pages: back and title with a search button
 * (defaultView), or, in select state, select-all and cancel (selectView); a file select page
 * (the share center's) shows both, one above the other.
 */
public class UCShareTitleBar extends LinearLayout implements View.OnClickListener {
    protected View defaultView;
    protected View selectView;
    protected TextView backView;
    protected TextView titleView;
    protected View searchView;
    protected TextView selectAllView;
    protected TextView cancelView;
    protected TitleBarListener listener;
    protected SelectStateCallback selectStateCallback;
    protected boolean selectState;
    protected boolean isFileSelectView;
    /**
     * Whether the last select-all click selected everything. Only a select-all or cancel click
     * changes it, and it picks the select-all button's label.
     */
    private boolean allSelected;

    public UCShareTitleBar(Context context) {
        this(context, null);
    }

    public UCShareTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UCShareTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the inflated rows become children of this bar and the
        // findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.files_title_bar, this, true);
        defaultView = findViewById(R.id.files_title_default);
        selectView = findViewById(R.id.files_title_select);
        backView = (TextView) findViewById(R.id.files_title_back);
        titleView = (TextView) findViewById(R.id.files_title_text);
        searchView = findViewById(R.id.files_title_search);
        selectAllView = (TextView) findViewById(R.id.files_title_select_all);
        cancelView = (TextView) findViewById(R.id.files_title_cancel);
        backView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        // Sets the starting look: selectState is still false here, so the select row is gone and
        // the default row shows.
        refreshSelectView();
    }

    public void setTitleBarListener(TitleBarListener listener) {
        this.listener = listener;
    }

    public void setSelectStateCallback(SelectStateCallback callback) {
        this.selectStateCallback = callback;
    }

    /** The page a title bar serves; it follows that page's select state. */
    public void attach(SelectStateCallback callback) {
        setSelectStateCallback(callback);
    }

    public void setIsFileSelectView(boolean isFileSelectView) {
        this.isFileSelectView = isFileSelectView;
        refreshSelectView();
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    /** In select state the select-all and cancel actions replace back and search. */
    public void setSelectState(boolean selectState) {
        this.selectState = selectState;
        refreshSelectView();
    }

    public void refresh() {
        refreshSelectView();
        requestLayout();
    }

    protected void refreshSelectView() {
        selectView.setVisibility(selectState ? View.VISIBLE : View.GONE);
        // The default row hides only in select state on a page that is not a file select page. For
        // example, selectState true with isFileSelectView true shows both rows.
        defaultView.setVisibility(selectState && !isFileSelectView ? View.GONE : View.VISIBLE);
        selectAllView.setText(allSelected ? R.string.files_unselect_all : R.string.files_select_all);
    }

    @Override
    public void onClick(View v) {
        // Without a listener a click does nothing, not even flip allSelected, so the label stays
        // as it was.
        if (listener == null) {
            return;
        }
        if (v == backView) {
            listener.onBackClick();
        } else if (v == searchView) {
            listener.onSearchClick();
        } else if (v == selectAllView) {
            // Flipping before the call means the first click selects all and the next one cancels
            // it.
            allSelected = !allSelected;
            if (allSelected) {
                listener.onSelectAll();
            } else {
                listener.onCancelSelectAll();
            }
            refreshSelectView();
        } else if (v == cancelView) {
            // Cancel always clears the flag, so the next select-all click selects everything
            // again.
            allSelected = false;
            listener.onCancelSelectAll();
            refreshSelectView();
        }
    }
}
