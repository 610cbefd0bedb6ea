/*
 * Shows audio items in a selectable list and hands MediaStore's external audio content URI to its
 * base class. onViewReady builds the list and its VideoListAdapter. A presenter built around
 * CategoryLoader loads the items, and onItemsLoaded puts them into the adapter.
 */
package com.ai.vshare.home.share.views;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.CategoryLoader;
import com.ai.vshare.home.share.presenter.BasePresenter;
import com.ai.vshare.home.share.views.adapters.VideoListAdapter;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;

public final class AudioFragment extends MediaShareFragment<TransportFileBean> {
    public AudioFragment() {
        super(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    protected final void onViewReady(View view) {
        super.onViewReady(view);
        ListView listView = (ListView) view.findViewById(R.id.e_);
        this.listView = listView;
        this.listView.setSelector(CommonUtils.createRippleDrawable());
        this.adapter = new VideoListAdapter(view.getContext(), this.presenter, (ListView) this.listView);
        // Header and footer are added before setAdapter, which ListView needs on releases before
        // KitKat. The footer is added as not selectable, so taps on it do nothing.
        listView.addHeaderView(createItemView());
        listView.addFooterView(createPaddingView(), null, false);
        listView.setAdapter(this.adapter);
        setItemClickListener();
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.aa;
    }

    @Override
    protected final String getEmptyText(Context context) {
        // Fills the format string R.string.bi with the text of R.string.hk. That text is read
        // through AppContextHolder.context, not through the context passed in.
        return String.format(context.getResources().getString(R.string.bi), new Object[]{AppContextHolder.context.getResources().getString(R.string.hk)});
    }

    @Override
    public final String getPageName() {
        return "audio";
    }

    @Override
    public final String getPageCategory() {
        return "home";
    }

    @Override
    public final void onItemsLoaded(ArrayList arrayList, Intent intent) {
        // Hands the loaded list straight to the adapter. The Intent is not read, and no empty view
        // is shown here.
        this.adapter.setItems(arrayList);
    }

    @Override
    public final ShareContract.ShareView createPresenter() {
        // The same value 4 is passed to both the loader and the presenter.
        return new BasePresenter<>(this, new CategoryLoader(4), 4);
    }
}
