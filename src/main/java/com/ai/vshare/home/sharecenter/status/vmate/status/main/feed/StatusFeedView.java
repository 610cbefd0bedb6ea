/*
 * Shows the presenter's cards in a RecyclerView inside a pull-to-refresh layout and passes user
 * actions to the presenter: a pull calls refresh, a downward scroll that reaches the last card
 * calls loadMore, and a tap calls onItemClick with the card's position. The adapter keeps no list
 * of its own; it reads presenter.getCards() on every count and bind, so the presenter changes the
 * list and then calls onCardsChanged to redraw. No card appears until setStatusFeedPresent is
 * called, because the item count is zero without a presenter.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.main.feed;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.view.pullrefreshlayout.PullRefreshLayout;
import com.ai.vshare.home.sharecenter.status.vmate.status.view.roundlinearlayout.RoundLinearLayout;
import com.dorrorex.util.CommonUtils;

/**
 * The status feed as a list of video cards: pull down to reload, scroll to the end for the next
 * page, tap a card to play from it. The presenter set on it loads the cards.
 */
public class StatusFeedView extends FrameLayout implements SwipeRefreshLayout.OnRefreshListener {
    private final int videoType;
    private final PullRefreshLayout refreshLayout;
    private final RecyclerView listView;
    private final TextView emptyView;
    private final FeedAdapter adapter = new FeedAdapter();
    /**
     * Null until setStatusFeedPresent. Each use checks it except binding, which only runs once the
     * count is above zero, and so only once a presenter exists.
     */
    private StatusFeedPresenter presenter;

    public StatusFeedView(Context context, int type) {
        super(context);
        videoType = type;
        LayoutInflater.from(context).inflate(R.layout.status_feed_view, this, true);
        refreshLayout = (PullRefreshLayout) findViewById(R.id.status_feed_refresh);
        listView = (RecyclerView) findViewById(R.id.status_feed_list);
        emptyView = (TextView) findViewById(R.id.status_feed_empty);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Only downward scrolls count. With 10 cards the last index is 9, so seeing
                // position 9 asks for more; repeated scroll events rely on the presenter ignoring
                // calls while a load is out.
                if (dy > 0 && presenter != null
                        && manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    presenter.loadMore();
                }
            }
        });
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Also hands this view to the presenter, which reads the video type from it to choose its
     * loader.
     */
    public void setStatusFeedPresent(StatusFeedPresenter feedPresenter) {
        presenter = feedPresenter;
        presenter.attachView(this);
    }

    public int getVideoType() {
        return videoType;
    }

    @Override
    public void onRefresh() {
        if (presenter != null) {
            presenter.refresh();
        }
    }

    /** The presenter's cards changed, or a load failed. */
    public void onCardsChanged(boolean failed) {
        // Stops the pull spinner whichever load ended, since this one call reports refreshes,
        // appended pages and failures.
        refreshLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
        boolean empty = adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // The message shows only when there are no cards. A failed load over a filled list keeps
        // the old cards and shows no text, while an empty list tells a failure apart from an empty
        // feed.
        if (empty) {
            emptyView.setText(failed ? R.string.status_feed_failed : R.string.status_feed_empty);
        }
    }

    private final class FeedAdapter extends RecyclerView.Adapter<FeedHolder> {
        @Override
        public FeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            // Each card is built in code: 12 dp padding and side margins, 6 dp above and below,
            // and 72 dp high, so two cards sit 12 dp apart.
            RoundLinearLayout card = new RoundLinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER_VERTICAL);
            int padding = CommonUtils.dpToPx(12);
            card.setPadding(padding, padding, padding, padding);
            card.setBackgroundColor(getResources().getColor(R.color.status_card_bg));
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(72));
            params.setMargins(padding, padding / 2, padding, padding / 2);
            card.setLayoutParams(params);
            card.setRoundRadius(CommonUtils.dpToPx(6), 0);
            card.applyRound();
            TextView title = new TextView(context);
            title.setTextColor(getResources().getColor(R.color.status_card_text));
            title.setTextSize(16);
            TextView size = new TextView(context);
            size.setTextColor(getResources().getColor(R.color.status_card_subtext));
            size.setTextSize(12);
            card.addView(title);
            card.addView(size);
            return new FeedHolder(card, title, size);
        }

        @Override
        public void onBindViewHolder(FeedHolder holder, int position) {
            CardModel card = presenter.getCards().get(position);
            holder.title.setText(card.title);
            // card.size is a byte count, shown with a unit by Android's Formatter.
            holder.size.setText(Formatter.formatFileSize(getContext(), card.size));
        }

        @Override
        public int getItemCount() {
            return presenter == null ? 0 : presenter.getCards().size();
        }
    }

    private final class FeedHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView size;

        FeedHolder(View itemView, TextView titleView, TextView sizeView) {
            super(itemView);
            title = titleView;
            size = sizeView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position can be NO_POSITION while the list is being updated; such taps
            // are dropped.
            int position = getAdapterPosition();
            if (presenter != null && position != RecyclerView.NO_POSITION) {
                presenter.onItemClick(position);
            }
        }
    }
}
