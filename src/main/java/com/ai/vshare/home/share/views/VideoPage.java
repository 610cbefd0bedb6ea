/*
 * Builds the video page of the share screen. The base fragment is given the MediaStore external
 * video URI. The list view gets a header item, a padding footer that can't be selected, and a list
 * adapter. The adapter is refilled whenever the presenter reports loaded items. The loader and the
 * presenter are created with the same category argument, so both work on the same category.
 */
package com.ai.vshare.home.share.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.CategoryLoader;
import com.ai.vshare.home.share.presenter.BasePresenter;
import com.ai.vshare.home.share.views.adapters.VideoListAdapter2;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;

public final class VideoPage extends MediaShareFragment<TransportFileBean> {

    public VideoPage() {
        super(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected final void onViewReady(View contentView) {
        super.onViewReady(contentView);
        ListView listView = (ListView) contentView.findViewById(R.id.k2);
        this.listView = listView;
        this.listView.setSelector(CommonUtils.createRippleDrawable());

        this.adapter = new VideoListAdapter2(getActivity(), presenter, listView);
        // The header and footer are added before setAdapter because older platform versions reject
        // header views added after an adapter is set. Passing false for isSelectable keeps the
        // padding row from reacting to taps.
        listView.addHeaderView(createItemView());
        listView.addFooterView(createPaddingView(), null, false);
        listView.setAdapter(adapter);
        setItemClickListener();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.ad;
    }

    /**
     * The value 3 is passed to both CategoryLoader and BasePresenter, so changing one without the
     * other would mix categories.
     */
    @Override
    protected final ShareContract.ShareView createPresenter() {
        return new BasePresenter<>(this, new CategoryLoader(3), 3);
    }

    @Override
    protected final String getEmptyText(Context context) {
        // The first string is a format template. The second string is substituted into it and is
        // read through the app-wide context, not the one passed in.
        String message = context.getResources().getString(R.string.bi);
        String videoName = AppContextHolder.context.getResources().getString(R.string.hm);
        return String.format(message, videoName);
    }

    @Override
    public final String getPageName() {
        return "video";
    }

    @Override
    public final String getPageCategory() {
        return "home";
    }

    @Override
    public final void onItemsLoaded(ArrayList<TransportFileBean> data, Intent intent) {
        // Replaces every row with the loaded list. The intent is not used here.
        adapter.setItems(data);
    }
}
