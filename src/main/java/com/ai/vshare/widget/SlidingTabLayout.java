/*
 * Keeps one TextView per pager page in a horizontal row and mirrors the pager's state in it.
 * setViewPager registers this view as the page-change listener and builds the tabs;
 * notifyDataSetChanged must be called again whenever the adapter's pages change. Scrolling updates
 * the tab index and offset that onDraw uses to slide the indicator between a tab and the next.
 * Selection recolours the titles and scrolls the row to centre the chosen one. Colours, sizes and
 * padding come from the SlidingTabLayout styleable, with defaults.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.Styleables;

/**
 * Row of page titles over a ViewPager. A tap selects that page; the current title takes the
 * selected text colour and an indicator line slides under it while the pager scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {
    /**
     * The only child of this scroll view; the tabs are its children in page order, so a child
     * index is a page index.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * Page index at the left of the current scroll, with currentOffset the 0-to-1 fraction toward
     * the next page; both drive onDraw.
     */
    private int currentTab;
    private float currentOffset;
    private int indicatorColor;
    private int indicatorHeight;
    private int textSelectColor;
    private int textUnselectColor;
    private int tabPadding;
    private float textSize;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the tab row to the view's width when the tabs are narrower than
        // the view.
        setFillViewport(true);
        // ViewGroups skip onDraw by default; clearing that flag lets the indicator be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.SlidingTabLayout);
        indicatorColor = ta.getColor(Styleables.Styleable.SlidingTabLayout_tl_indicator_color, Color.WHITE);
        indicatorHeight = ta.getDimensionPixelSize(Styleables.Styleable.SlidingTabLayout_tl_indicator_height, (int) (2 * density));
        textSelectColor = ta.getColor(Styleables.Styleable.SlidingTabLayout_tl_textSelectColor, Color.WHITE);
        textUnselectColor = ta.getColor(Styleables.Styleable.SlidingTabLayout_tl_textUnselectColor, Color.GRAY);
        tabPadding = ta.getDimensionPixelSize(Styleables.Styleable.SlidingTabLayout_tl_tab_padding, (int) (16 * density));
        // The default is 14sp converted to pixels, matching the COMPLEX_UNIT_PX unit used when the
        // tabs apply it.
        textSize = ta.getDimension(Styleables.Styleable.SlidingTabLayout_tl_textsize, 14 * getResources().getDisplayMetrics().scaledDensity);
        ta.recycle();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Removing before adding keeps this listener from being registered twice when the same
        // pager is set again.
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds one title view per page of the pager's current adapter.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // A missing adapter yields an empty row.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setText(adapter.getPageTitle(i));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // After rebuilding, the selection is taken from the pager with no offset, so the indicator
        // starts under the current page's tab.
        currentTab = viewPager.getCurrentItem();
        currentOffset = 0;
        updateTabStyles();
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        // Only the indicator uses this colour, so a redraw is enough; title colours go through
        // updateTabStyles.
        invalidate();
    }

    public void setTextSelectColor(int color) {
        textSelectColor = color;
        updateTabStyles();
    }

    public void setTabPadding(int padding) {
        tabPadding = padding;
        // Applied to the existing tabs at once and kept for tabs built later.
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setPadding(padding, 0, padding, 0);
        }
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            // Text colour and selected state follow currentTab, and the invalidate below also
            // redraws the indicator.
            tab.setTextColor(i == currentTab ? textSelectColor : textUnselectColor);
            tab.setSelected(i == currentTab);
        }
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the page at the left, so the indicator can lead toward
        // position + 1; titles are not recoloured until onPageSelected.
        currentTab = position;
        currentOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        updateTabStyles();
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Centres the tab: for a 1080-wide view and a 200-wide tab at left 1200, the target is
            // 1200 - 440 = 760, which the scroll view clamps to its range.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        // No tab at currentTab, such as with an empty adapter, means no indicator is drawn.
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentTab + 1);
        if (next != null && currentOffset > 0) {
            // Both edges move linearly toward the next tab: with a tab at 0-100, the next at
            // 100-260 and offset 0.5, the indicator spans 50-180.
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        indicatorPaint.setColor(indicatorColor);
        // The indicator lies along the bottom edge and is indicatorHeight pixels tall.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
