/*
 * Holds the junk cards in a map keyed by card type and shows them in ascending type order. setData
 * replaces all of them, and a caller that changes the map calls refresh to copy it into the shown
 * list. Each card uses one of three layouts and, except for the storage card, is bound through
 * JunkCardView.
 */
package com.ai.vshare.function.clean.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ai.vshare.R;
import com.ai.vshare.function.clean.model.CardTypes;
import com.ai.vshare.function.clean.model.JunkCardModel;
import com.ai.vshare.function.clean.view.card.JunkCardView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cards of the junk clean screen, keyed and ordered by card type.
 */
public final class JunkCardAdapter extends BaseAdapter {
    /**
     * The TreeMap orders its values by key, and a second model with the same cardType replaces the
     * first.
     */
    public final Map<Integer, JunkCardModel> cards = new TreeMap<>();
    private final List<JunkCardModel> shown = new ArrayList<>();

    public void setData(List<JunkCardModel> models) {
        cards.clear();
        for (JunkCardModel model : models) {
            cards.put(model.cardType, model);
        }
        refresh();
    }

    public void refresh() {
        shown.clear();
        shown.addAll(cards.values());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public JunkCardModel getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The card type is the id, so the id stays with the card when other cards come or go.
        return getItem(position).cardType;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /** 0 storage, 1 card without icons, 2 card with the items' icons. */
    @Override
    public int getItemViewType(int position) {
        // The view type comes from type, not cardType: APK (3) and USAGE (6) give 2, STORAGE (0)
        // gives 0, and the rest give 1. These three values match getViewTypeCount.
        int type = getItem(position).type;
        if (type == CardTypes.STORAGE) return 0;
        return type == CardTypes.APK || type == CardTypes.USAGE ? 2 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (convertView == null) {
            int layout = viewType == 0 ? R.layout.junk_card_storage
                    : viewType == 1 ? R.layout.junk_card_generic : R.layout.junk_card_icon;
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        }
        // The storage card is inflated but not bound, and the other two layouts need a
        // JunkCardView root for the cast.
        if (viewType != 0) {
            ((JunkCardView) convertView).bindData(getItem(position));
        }
        return convertView;
    }
}
