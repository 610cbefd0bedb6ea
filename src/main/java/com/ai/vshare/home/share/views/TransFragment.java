/*
 * Shows a selectable list of files loaded by a BasePresenter built around a SortedFileLoader. It
 * reloads the list when LinkedTaskManager reports a handled result of type 1. The fragment is a
 * task listener only between onAttach and onDetach, and it builds its list in onViewCreated. One
 * lazily made presenter is used both by the adapter and for reloads.
 */
package com.ai.vshare.home.share.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.SortedFileLoader;
import com.ai.vshare.home.share.presenter.BasePresenter;
import com.ai.vshare.home.share.views.adapters.VideoListAdapter;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;

public final class TransFragment extends BaseShareFragment<TransportFileBean> implements ResultListener {
    private ListView fileListView;

    @Override
    protected final int getLayoutRes() {
        return R.layout.a8;
    }

    @Override
    public final String getPageName() {
        return "rent";
    }

    @Override
    public final String getPageCategory() {
        return "trans";
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.fileListView = (ListView) view.findViewById(R.id.fh);
        this.fileListView.setSelector(CommonUtils.createRippleDrawable());
        // Header and non-selectable padding footer are added before setAdapter.
        this.fileListView.addHeaderView(createItemView());
        this.fileListView.addFooterView(createPaddingView(), null, false);
        // createPresenter makes the presenter here if it does not exist yet, so the adapter and
        // onResult use the same one.
        this.adapter = new VideoListAdapter(view.getContext(), createPresenter(), this.fileListView);
        this.fileListView.setAdapter(this.adapter);
        this.fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the selection only when both the item and the row view exist, then hands
                // the row's SelectView and ImageView to onItemSelected.
                TransportFileBean transportFileBean = (TransportFileBean) adapter.getItem(position);
                if (transportFileBean != null && view != null) {
                    transportFileBean.isSelected = !transportFileBean.isSelected;
                    onItemSelected((SelectView) view.findViewById(R.id.c3), (ImageView) view.findViewById(R.id.c4), transportFileBean.isSelected, transportFileBean);
                }
            }
        });
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on attach and removed again on detach.
        LinkedTaskManager.getInstance().addTaskListener(this);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Removing the listener stops the manager from holding and calling this fragment after it
        // is detached.
        LinkedTaskManager.getInstance().removeTaskListener(this);
    }

    @Override
    public final void onItemsLoaded(ArrayList<TransportFileBean> items, Intent intent) {
        // On an empty result, the adapter keeps its previous items.
        if (items == null || items.size() == 0) {
            showEmpty();
        } else {
            this.adapter.setItems(items);
        }
    }

    @Override
    protected final ShareContract.ShareView createPresenter() {
        if (this.presenter == null) {
            // The first call creates the presenter with the value 7; later calls return the same
            // instance.
            this.presenter = new BasePresenter<>(this, new SortedFileLoader(), 7);
        }
        return this.presenter;
    }

    @Override
    protected final String getEmptyText(Context context) {
        return String.format(context.getResources().getString(R.string.bi), new Object[]{context.getResources().getString(R.string.c)});
    }

    /**
     * Only a type 1 result with handled set to true triggers a reload, through handleIntent(null)
     * on the shared presenter. The result value is not read.
     */
    @Override
    public final void onResult(int type, int result, boolean handled) {
        if (type == 1 && handled) {
            createPresenter().handleIntent(null);
        }
    }
}
