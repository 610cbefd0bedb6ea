/*
 * Shows a list of transfer records, received ones when mode is 0 and sent ones otherwise. A
 * BasePresenter built with a MediaLoader for the current mode loads the records and hands them
 * back through onItemsLoaded, which fills the ShareFileAdapter. Between onAttach and onDetach the
 * fragment listens to LinkedTaskManager, and result types 1 and 2 ask the presenter to reload. A
 * record can be deleted through the adapter's action button or a long-press menu; both remove it
 * from the adapter and from RecordDbManager by task id.
 */
package com.ai.vshare.home.share.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OptionDialog;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.home.share.loader.MediaLoader;
import com.ai.vshare.home.share.presenter.BasePresenter;
import com.ai.vshare.home.share.views.adapters.ShareFileAdapter;
import com.dorrorex.model.TransportTask;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;

import java.util.ArrayList;

/**
 * desc : 分享记录列表
 */
public final class RecordListFragment extends BaseShareFragment<TransportTask> implements ResultListener {
    /**
     * 传输记录 mode. 0: 接收记录, 其他: 发送记录.
     */
    public int mode = 0;

    /**
     * Mode is written both to the field, for immediate use, and to the arguments Bundle, which
     * survives system recreation; onAttach reads it back from there.
     */
    public static RecordListFragment newInstance(int mode) {
        RecordListFragment fragment = new RecordListFragment();
        fragment.mode = mode;
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.bx;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inherited listView field and the local list refer to the same view. The header is
        // added before setAdapter, since older Android versions reject addHeaderView once an
        // adapter is set.
        ListView list = (ListView) view.findViewById(R.id.hi);
        listView = list;
        listView.setSelector(CommonUtils.createRippleDrawable());
        adapter = new ShareFileAdapter(AppContextHolder.context, presenter, list,
                new ShareFileAdapter.ItemActionListener() {
                    @Override
                    public void onActionClick(TransportTask task) {
                        // The row's action button always passes true to deleteItem, whereas the
                        // long-press path passes the overlay's checkbox state.
                        deleteItem(adapter, task, true);
                        RecordDbManager.getInstance().removeRecord(task.id);
                    }
                });
        list.addHeaderView(createItemView());
        list.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                final TransportTask item = (TransportTask) adapter.getItem(i);
                // Only records whose file still exists and whose errorCode is 0 react to a tap;
                // other rows ignore it.
                if (item != null && item.exists && item.errorCode == 0) {
                    onItemClicked(item);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, final View itemView, final int i, long l) {
                final TransportTask task = (TransportTask) adapter.getItem(i);
                if (task == null) {
                    return false;
                }
                // The overlay variant depends on whether the record's file still exists: 8 if it
                // does, 14 if not.
                final int menuType = task.exists ? 8 : 14;
                final OptionDialog dialog = new OptionDialog(getContext(), new OptionDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(OptionDialog.OptionItem optionItem) {
                        OverlayTips.showByType(menuType, getActivity()
                                , new OverlayTips.OverlayCallback() {
                                    @Override
                                    public void onViewReady(View view) {
                                        // 暂无实现
                                    }

                                    @Override
                                    public void onConfirm() {
                                        // 暂无实现
                                    }

                                    @Override
                                    public boolean canDismiss() {
                                        // Deletion runs in canDismiss rather than onConfirm, and
                                        // returning true lets the overlay close once the record is
                                        // removed.
                                        deleteItem(adapter, task, OverlayTips.isChecked());
                                        RecordDbManager.getInstance().removeRecord(task.id);
                                        return true;
                                    }
                                });
                    }
                });
                // The menu holds a single option with id 2, carrying the long-pressed task.
                dialog.addOption(new OptionDialog.OptionItem(2,
                        itemView.getResources().getString(R.string.c5), (TransportTask) adapter.getItem(i)));
                int[] location = new int[2];
                itemView.getLocationOnScreen(location);
                // y starts at the row's top edge plus the v offset. With a 1920 px screen, at =
                // 200 and a 50 px status bar, the limit is 1670: y = 1600 stays where it is, while
                // y = 1700 is moved up by az.
                int y = location[1] + (int) itemView.getResources().getDimension(R.dimen.v);
                // 靠近屏幕底部时向上弹出
                y = y < CommonUtils.getScreenHeight() - (int) itemView.getResources().getDimension(R.dimen.at) - CommonUtils.getStatusBarHeight(itemView.getContext())
                        ? y
                        : y - (int) itemView.getResources().getDimension(R.dimen.az);
                dialog.showAt(y);
                return true;
            }
        });
    }

    @Override
    protected ShareContract.ShareView createPresenter() {
        // The loader is bound to mode at creation, so the mode must already be set when the base
        // class calls this.
        return new BasePresenter<>(this, new MediaLoader(mode), 7);
    }

    @Override
    protected String getEmptyText(Context context) {
        // Both modes fill the same bi template; only the inserted word differs.
        return mode == 0
                ? String.format(context.getResources().getString(R.string.bi), context.getResources().getString(R.string.c))
                : String.format(context.getResources().getString(R.string.bi), context.getResources().getString(R.string.e));
    }

    @Override
    public void onAttach(final Activity context) {
        super.onAttach(context);
        if (getArguments() != null) {
            // If the key is missing, the current field value is kept.
            mode = getArguments().getInt("mode", mode);
        }
        // Registers for transfer results; onDetach unregisters, so no callbacks arrive after the
        // fragment leaves its activity.
        LinkedTaskManager.getInstance().addTaskListener(this);
    }


    @Override
    public void onItemsLoaded(ArrayList<TransportTask> items, Intent intent) {
        // Replaces the adapter's data, then redraws the visible rows so they show the new items.
        adapter.setItems(items);
        listView.invalidateViews();
    }

    @Override
    public void onResult(int type, int i, boolean isSender) {
        // Results may arrive before the presenter exists; in that case they are dropped.
        if (presenter != null) {
            switch (type) {
                case 1:
                case 2:
                    // 刷新数据
                    Intent intent = new Intent();
                    // data_type 1 tells the presenter to reload; result types other than 1 and 2
                    // cause no refresh.
                    intent.putExtra("data_type", 1);
                    presenter.handleIntent(intent);
                    break;
                default: //ignore
                    break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LinkedTaskManager.getInstance().removeTaskListener(this);
    }

    @Override
    public String getPageName() {
        // The page name is re for received records and se for sent ones.
        return mode == 0 ? "re" : "se";
    }

    @Override
    public String getPageCategory() {
        return "record";
    }
}
