package com.ai.vshare.category;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of the file categories: rootView is added to the screen, setItems shows a list of
 * categories, a tap reaches the OnItemClickListener with the cell's position and item.
 */
public abstract class CategoryView {
    public View rootView;
    /**
     * Holds a copy of the list given to setItems; getItems hands out this live list.
     */
    protected final ArrayList<CategoryItem> items = new ArrayList<>();
    protected OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public List<CategoryItem> getItems() {
        return items;
    }

    public void setItems(List<CategoryItem> list) {
        // Passing getItems() back must not clear the list before copying it, so the same list just
        // redraws.
        if (list != items) {
            items.clear();
            // A null list shows an empty view.
            if (list != null) {
                items.addAll(list);
            }
        }
        showItems();
    }

    protected abstract void showItems();

    public interface OnItemClickListener {
        void onItemClick(int position, CategoryItem item);
    }
}
