/*
 * Lays out CategoryView's items as rows of four cells and rebuilds the whole grid each time
 * setItems calls showItems. Each cell is a centred column with the bold count above the title, and
 * a tap on it reaches the listener with the cell's position and item.
 */
package com.ai.vshare.category;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.theme.skin.ThemeManager;
import com.dorrorex.util.CommonUtils;

/**
 * The categories as a grid of four columns; each cell shows the file count over the title.
 */
public class CategoryGridView extends CategoryView {
    private static final int COLUMNS = 4;
    private final Context context;
    private final LinearLayout grid;

    public CategoryGridView(Context context) {
        this.context = context;
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(0, CommonUtils.dpToPx(8.0f), 0, CommonUtils.dpToPx(8.0f));
        // The grid itself is the view handed out through rootView, and showItems adds its rows
        // later.
        rootView = grid;
    }

    @Override
    protected void showItems() {
        // Removing the old rows first lets a second setItems replace the grid instead of adding to
        // it.
        grid.removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts at every fourth item, and i is 0 on the first pass, so row is never
            // null when a cell is added.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                // A weight sum of 4 with a weight of 1 per cell gives each cell a quarter of the
                // width even in a short last row: six items give one full row and a second row
                // whose two cells fill its left half.
                row.setWeightSum(COLUMNS);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            row.addView(createCell(i, items.get(i)), new LinearLayout.LayoutParams(0, CommonUtils.dpToPx(72.0f), 1.0f));
        }
    }

    private View createCell(final int position, final CategoryItem item) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        TextView count = new TextView(context);
        count.setText(item.hasNew ? item.count + " •" : String.valueOf(item.count));
        count.setTextSize(18.0f);
        count.setTypeface(Typeface.DEFAULT_BOLD);
        count.setTextColor(ThemeManager.getInstance().getColor(R.color.c8));
        count.setGravity(Gravity.CENTER);
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setText(item.name);
        name.setTextColor(ThemeManager.getInstance().getColor(R.color.c_));
        cell.addView(count);
        cell.addView(name);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the tap happens, so a listener set after the grid was
                // built still gets the taps.
                if (listener != null) {
                    listener.onItemClick(position, item);
                }
            }
        });
        return cell;
    }
}
