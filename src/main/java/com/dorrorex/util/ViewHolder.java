/*
 * Caches the child views of an adapter row so repeated lookups skip findViewById. Each holder is
 * stored in its row view's tag under the layout id. obtain reuses that holder when a recycled view
 * is passed and inflates a new row otherwise. findView memoizes lookups in a SparseArray keyed by
 * view id.
 */
package com.dorrorex.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrorex.SwofResources;

public final class ViewHolder {

    private SparseArray<View> viewCache = new SparseArray<>();
    public View itemView;


    public static ViewHolder obtain(Context context, View convertView, ViewGroup parent, int layoutId) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            View contextView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            viewHolder.itemView = contextView;
            // Keying the tag by layoutId means a recycled view from another layout has no holder
            // for this id.
            contextView.setTag(layoutId, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(layoutId);
        }
        // A recycled view without a holder for this layout is discarded and a fresh row is
        // inflated.
        if (viewHolder == null) {
            return obtain(context, null, parent, layoutId);
        }
        return viewHolder;
    }

    public static ViewHolder obtainWithMargin(int position, int margin, Context context, View convertView, ViewGroup parent, int layoutId) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            View contextView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            viewHolder.itemView = contextView;
            contextView.setTag(layoutId, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(layoutId);
        }

        View content = viewHolder.itemView.findViewById(SwofResources.ViewIds.item_content);

        ViewGroup.LayoutParams lp = content.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            // Even positions get a left margin and odd ones a right margin, converted from dp:
            // position 3 with margin 8 sets a right margin of dpToPx(8). A negative odd position
            // gives -1 here and leaves the margins unchanged.
            if (position % 2 == 0) {
                ((LinearLayout.LayoutParams) lp).setMargins(CommonUtils.dpToPx((float) margin), 0, 0, 0);
            } else if (position % 2 == 1){
                ((LinearLayout.LayoutParams) lp).setMargins(0, 0, CommonUtils.dpToPx((float) margin), 0);
            }
        }

        return viewHolder;
    }

    public final <T extends View> T findView(int viewId) {
        // A view that is not found is cached as null and looked up again next time; the unchecked
        // cast fails in the caller if T does not match.
        View view = viewCache.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return (T) view;
    }

    public final ViewHolder setText(int viewId, String text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

}
