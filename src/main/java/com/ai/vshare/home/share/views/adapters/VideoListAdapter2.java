/*
 * Binds TransportFileBean videos into a ListView, showing name, formatted duration, size, a
 * thumbnail and the item's selection state on each row. Tapping the view with id k6 in a row opens
 * VideoFullScreenActivity with the tapped position and the whole list, so the full-screen screen
 * can page through the same items.
 */
package com.ai.vshare.home.share.views.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ai.vshare.R;
import com.ai.vshare.home.VideoFullScreenActivity;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.ViewHolder;

import java.util.ArrayList;

/**
 * 视频列表适配器
 */

public final class VideoListAdapter2 extends FileAdapter<TransportFileBean> {
    private Activity activity;
    private ListView listView;


    public VideoListAdapter2(Activity context, ShareContract.ShareView selectListener, ListView listView) {
        super(context, selectListener);
        this.listView = listView;
        this.activity = context;
    }


    /**
     * The ListView's header rows are subtracted so ids and items line up with the data list;
     * header positions give negative ids.
     */
    public final long getItemId(int i) {
        return i - listView.getHeaderViewsCount();
    }

    /**
     * Returns null for header positions and positions past the list end rather than throwing.
     */
    public final Object getItem(int i) {
        int index = i - listView.getHeaderViewsCount();
        return (index < 0 || index >= items.size()) ? null : items.get(index);

    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = ViewHolder.obtain(context, convertView, parent, R.layout.as);
        final TransportFileBean fileBean = items.get(position);
        viewHolder.setText(R.id.k3, fileBean.fileName);
        viewHolder.setText(R.id.kd, FileUtils.formatDuration(fileBean.duration));
        viewHolder.setText(R.id.ka, fileBean.sizeText);
        loadThumbnail((ImageView) viewHolder.findView(R.id.c4), fileBean);
        ((SelectView) viewHolder.findView(R.id.c3)).setSelectState(fileBean.isSelected);
        viewHolder.findView(R.id.k6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the adapter position passed to getView, captured as final for the
                // click.
                Intent intent = new Intent(activity, VideoFullScreenActivity.class);
                intent.putExtra("video_pos",position);
                // The cast requires items to be an ArrayList of Parcelable objects at runtime, or
                // a ClassCastException is thrown on tap.
                intent.putParcelableArrayListExtra("video_list", (ArrayList<? extends Parcelable>) items);
                context.startActivity(intent);
            }
        });
        return viewHolder.itemView;
    }
}
