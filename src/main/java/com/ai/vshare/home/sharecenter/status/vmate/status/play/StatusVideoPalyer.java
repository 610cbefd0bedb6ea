/*
 * Full-screen vertical pager of status video cards. onInit takes the cards from PlayDataHolder and
 * the start position from the intent, then builds a PlayController and puts a StatusRecyclerView
 * inside a pull-to-refresh layout. It wires listener classes that call back into the controller,
 * sets up the player, scrolls to the start card and, 200 ms later, selects the current page. The
 * controller's card list is shared with the adapter, and flags such as loadingMore, pageChanged
 * and refreshing coordinate the listeners. onRelease reports play time, then stops and frees the
 * player and clears the cards.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.home.sharecenter.local.BaseActivity;
import com.ai.vshare.home.sharecenter.status.vmate.stats.StatusReporter;
import com.ai.vshare.home.sharecenter.status.vmate.status.data.model.CardModel;
import com.ai.vshare.home.sharecenter.status.vmate.status.result.StatusResultDispatcher;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.adapter.StatusAdapter;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.player.PlayerConfig;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.player.PlayerProvider;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.ResumeScrollTask;
import com.ai.vshare.home.sharecenter.status.vmate.status.play.view.StatusRecyclerView;
import com.d.a.d_2;
import com.d.a.e;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.CommonUtils;
import com.uc.base.common.util.CollectionUtils;
import com.uc.muse.player.MusePlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StatusVideoPalyer extends BaseActivity {
    /**
     * Start index into the card list from the "play_position" extra (default 0); onInit maps it
     * through toAdapterPosition before scrolling.
     */
    public int playPosition;
    PlayController controller;
    FrameLayout rootLayout;
    StatusRecyclerView recyclerView;
    d_2 refreshLayout;
    StatusAdapter adapter;
    private int videoType;
    private List<CardModel> statusList;
    /**
     * True while a load-more request is in flight; LoadMoreHandler sets it and resumeScroll clears
     * it.
     */
    boolean loadingMore;

    @Override
    protected final void onInit(Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        Intent intent = getIntent();
        // The cards come from PlayDataHolder, not from the intent; only the start position and
        // video type travel as extras.
        statusList = PlayDataHolder.getCards();
        playPosition = intent.getIntExtra("play_position", 0);
        videoType = intent.getIntExtra("key_video_type", 0);

        controller = new PlayController(videoType, this);

        setContentView(R.layout.status_video_player);

        rootLayout = (FrameLayout) findViewById(R.id.k9);
        rootLayout.setBackgroundColor(getResources().getColor(R.color.b6));

        // The default callback is created only when none is set, and it must exist before the
        // adapter, which receives it.
        if (controller.callback == null) {
            controller.callback = controller.new DefaultPlayCallback(controller.activity);
        }
        adapter = new StatusAdapter(this, controller.callback);
        // The adapter gets the controller's own list object, so later clear and addAll calls on
        // controller.cards change what the adapter shows once it is notified.
        adapter.cards = controller.cards;
        adapter.registerAdapterDataObserver(new AdapterListener(this));
        recyclerView = new StatusRecyclerView(this);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setTriggerOffset(0.15f);
        recyclerView.setFlingFactor(0.25f);
        recyclerView.setLayoutManager(manager);
        recyclerView.setSinglePageFling(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(true);
        recyclerView.setPrefetchLoadMoreCount(3);

        recyclerView.setOnLoadMoreListener(new LoadMoreHandler(this));

        recyclerView.addOnScrollListener(new ScrollListener(this));
        // Page-change listeners live in the pager's N list, which is created here on first use.
        com.e.a.a.b_2 pager = recyclerView;
        PageChangeListener pageListener = new PageChangeListener(this);
        if (pager.N == null) {
            pager.N = new ArrayList<>();
        }
        pager.N.add(pageListener);

        // 30 dp converted to pixels, used as both the width and the height of the refresh
        // indicator.
        int size = CommonUtils.dpToPx(30.0f);
        e indicator = new e(this);
        indicator.setPaintColor(getResources().getColor(R.color.ak));

        refreshLayout = new d_2(this);
        ViewGroup.LayoutParams indicatorParams = new ViewGroup.LayoutParams(size, size);
        // Replace the current refresh view with the indicator
        if (refreshLayout.a != indicator) {
            if (refreshLayout.a != null && refreshLayout.a.getParent() != null) {
                ((ViewGroup) refreshLayout.a.getParent()).removeView(refreshLayout.a);
            }
            refreshLayout.b = (com.d.a.b_2) indicator;
            indicator.setVisibility(View.GONE);
            refreshLayout.addView(indicator, indicatorParams);
            refreshLayout.a = indicator;
        }
        refreshLayout.setRefreshStyle(d_2.c_2.FLOAT);
        refreshLayout.setOnRefreshListener(new RefreshListener(this));

        // The list goes inside the refresh layout, which fills the root. The back icon is added to
        // the root afterwards, so the FrameLayout draws it above the list.
        refreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        rootLayout.addView(refreshLayout);

        ImageView back = new ImageView(this);
        back.setImageDrawable(getResources().getDrawable(R.drawable.fm));
        back.setOnClickListener(new BackClickListener(this));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A top margin equal to the status bar height keeps the back icon below the status bar.
        params.topMargin = CommonUtils.getStatusBarHeight(this);
        rootLayout.addView(back, params);

        controller.player = new PlayerConfig();
        PlayerProvider provider = PlayController.getPlayerProvider();
        Context applicationContext = controller.activity.getApplicationContext();
        // The provider keeps only a weak reference, and it refers to the application context
        // rather than this activity.
        provider.contextRef = new WeakReference<>(applicationContext);
        Object providedPlayer = provider.player;
        PlayerConfig player = controller.player;
        // A MusePlayer already held by the provider is reused by the new PlayerConfig before init.
        if (providedPlayer instanceof MusePlayer) {
            player.musePlayer = (MusePlayer) providedPlayer;
        }
        controller.player.init(provider);
        // All four player listeners are bound to the controller, not to this activity.
        controller.player.setStateListener(new PlayerStateListener(controller));
        controller.player.setErrorListener(new PlayerErrorListener(controller));
        controller.player.setProgressListener(new PlayerProgressListener(controller));
        controller.player.setCompletionListener(new PlayerCompletionListener(controller));

        List<CardModel> cards = statusList;
        int position = playPosition;
        // With no cards, the list stays empty and no scroll happens. Otherwise the cards replace
        // the controller's list, the adapter is notified, and the start index is converted by the
        // adapter before scrolling.
        if (!CollectionUtils.isEmpty(cards)) {
            // pendingScroll is set and consumed within this block, so the scroll follows the data
            // change directly; a startPosition of -1 skips it.
            controller.pendingScroll = true;
            controller.startPosition = position;
            controller.cards.clear();
            controller.cards.addAll(cards);
            controller.activity.notifyDataChanged();
            if (controller.pendingScroll) {
                controller.pendingScroll = false;
                if (controller.startPosition != -1) {
                    int adapterPosition = controller.activity.adapter.toAdapterPosition(controller.startPosition);
                    controller.activity.scrollTo(adapterPosition);
                }
            }
        }

        // After 200 ms the controller is marked initialized, its state is refreshed, it is marked
        // ready and it selects the current page. The initialized flag keeps this from running more
        // than once per controller.
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayController playController = controller;
                if (!playController.initialized) {
                    playController.initialized = true;
                    playController.refreshState();
                    playController.ready = true;
                    playController.selectPage(playController.currentPosition);
                }
            }
        }, 200);
    }

    /**
     * Clears loadingMore at once so LoadMoreHandler can request again, while the ResumeScrollTask
     * runs on the list 100 ms later.
     */
    public final void resumeScroll(boolean hasNextPage, boolean smooth) {
        recyclerView.postDelayed(new ResumeScrollTask(recyclerView, hasNextPage, smooth), 100);
        loadingMore = false;
    }

    @Override
    protected final boolean isDefaultStyleEnabled() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check matters after onRelease, which sets the player to null.
        if (controller.player != null) {
            controller.player.playerView.pause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        StatusResultDispatcher.getInstance().onActivityResult(requestCode, resultCode);
    }

    @Override
    protected final void onRelease() {
        CardModel model = controller.getCurrentCard();
        // The time played since "playStatusStart" was marked; -1 when it is missing. A play is
        // reported only for a positive time and an existing current card.
        long timestamp = CommonUtils.getElapsedTime("playStatusStart", System.currentTimeMillis());
        if (timestamp > 0 && model!= null) {
            StatusReporter.reportPlay(String.valueOf(timestamp), model.statusFlag ? "1" : "0", String.valueOf(model.statusValue));
        }
        super.onRelease();
        // The play report above is sent before the player stops. Nulling the player afterwards
        // makes onPause and later checks skip it.
        if (controller.player != null) {
            controller.player.stop();
            controller.player.release();
            controller.player = null;
        }
        // Clearing controller.cards also empties the adapter's list, because both refer to the
        // same object.
        controller.cards.clear();
        controller.running = false;
    }

    public final void notifyDataChanged() {
        // RecyclerView rejects data-change notifications while it computes a layout, so in that
        // case this refresh is skipped, not deferred.
        if (!recyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
    }

    public final void scrollTo(int position) {
        recyclerView.scrollToPosition(position);
    }

    public final RecyclerView.ViewHolder findViewHolder(int position) {
        return recyclerView.findViewHolderForAdapterPosition(position);
    }

    /**
     * Maps an adapter position to a card by subtracting the header count. With 1 header and 3
     * cards, position 3 gives cards[2] and position 4 gives null; positions the adapter does not
     * count as cards also give null.
     */
    public final CardModel getCard(int position) {
        StatusAdapter statusAdapter = adapter;
        if (statusAdapter.isCardPosition(position)) {
            int cardIndex = position - statusAdapter.headers.size();
            if (cardIndex >= 0 && statusAdapter.cards != null && cardIndex < statusAdapter.cards.size()) {
                return statusAdapter.cards.get(cardIndex);
            }
        }
        return null;
    }
}
