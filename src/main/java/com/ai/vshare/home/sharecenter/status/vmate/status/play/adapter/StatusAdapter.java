/*
 * Feeds the player's RecyclerView: the first positions hold fixed header views and the rest hold
 * one VideoCardView per card. Bind and recycle events of card holders go to the play callback, and
 * attach and detach events go to the card view. Header positions get view types that count down
 * from HEADER_TYPE. That lets onCreateViewHolder tell a header from a card by type alone and pick
 * which header view to wrap.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.PlayController;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.ICardView;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.VideoCardView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's pages: header views first, then one card view per card.
 */
public final class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Header view types count down from here. */
    private static final int HEADER_TYPE = -100;

    /**
     * Set from outside. getItemCount treats null as no cards, but getItemViewType reads the list
     * for every position past the headers.
     */
    public List<CardModel> cards;
    public final List<View> headers = new ArrayList<>();
    private final Context context;
    private final PlayController.DefaultPlayCallback callback;

    public StatusAdapter(Context ctx, PlayController.DefaultPlayCallback playCallback) {
        context = ctx;
        callback = playCallback;
    }

    /**
     * True only for positions past the headers and inside the item count.
     */
    public boolean isCardPosition(int position) {
        return position >= headers.size() && position < getItemCount();
    }

    /** The adapter position of the card at cardIndex. */
    public int toAdapterPosition(int cardIndex) {
        return cardIndex + headers.size();
    }

    @Override
    public int getItemCount() {
        return headers.size() + (cards == null ? 0 : cards.size());
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size()) {
            // Header 0 gets -100, header 1 gets -101, and so on. Card types must stay above -100
            // so onCreateViewHolder can tell them apart.
            return HEADER_TYPE - position;
        }
        return cards.get(position - headers.size()).cardType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType <= HEADER_TYPE) {
            // Reverses the mapping: type -101 gives header index 1.
            return new HeaderHolder(headers.get(HEADER_TYPE - viewType));
        }
        // Every type that is not a header gets a VideoCardView, whatever the card's own type.
        ICardView card = new VideoCardView();
        card.onCreate(context);
        return new CardHolder(card);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CardHolder) {
            // The position passed on is the adapter position, headers included.
            callback.onBind(((CardHolder) holder).card, position);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof CardHolder) {
            callback.onUnbind(((CardHolder) holder).card);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof CardHolder) {
            ((CardHolder) holder).card.onViewAttachedToWindow();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof CardHolder) {
            ((CardHolder) holder).card.onViewDetachedFromWindow();
        }
    }

    public static final class CardHolder extends RecyclerView.ViewHolder {
        public final ICardView card;

        CardHolder(ICardView cardView) {
            super(cardView.getView());
            card = cardView;
        }
    }

    static final class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View view) {
            super(view);
        }
    }
}
