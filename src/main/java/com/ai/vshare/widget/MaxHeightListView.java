/*
 * A ListView whose measured height can be capped at a pixel value given through setListViewHeight.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MaxHeightListView extends ListView {
    /**
     * -1 means no cap; any value of 0 or more caps the height.
     */
    private int listViewHeight = -1;

    public int getListViewHeight() {
        return listViewHeight;
    }

    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
    }

    public MaxHeightListView(Context context) {
        super(context);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newSpec = heightMeasureSpec;
        if (listViewHeight >= 0) {
            // The cap replaces the parent's spec. For example, a parent offering exactly 800 px
            // with a cap of 300 px lets the list take at most 300 px, or less if its rows need
            // less.
            newSpec = MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, newSpec);
    }
}
