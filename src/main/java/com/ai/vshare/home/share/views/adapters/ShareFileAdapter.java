/*
 * Binds a list of TransportTask rows for a ListView, filling each row's icon, name, size, optional
 * duration and a state-dependent transfer area. getView first decides whether the icon must be
 * reloaded by comparing the file path stored as a view tag with the task's path, then fills it
 * from BitmapCache, a fixed drawable per fileType, or an asynchronous load. The lower part of the
 * row switches on task.state between a bare row, a live progress/speed display and a final
 * percentage with a clickable action. Taps on the action are forwarded to the ItemActionListener
 * passed to the constructor, which may be null.
 */
package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.util.ImageLoader;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;
import com.dorrorex.util.ViewHolder;

public final class ShareFileAdapter extends FileAdapter<TransportTask> {
    private ListView listView;
    private ItemActionListener listener;

    public interface ItemActionListener {
        void onActionClick(TransportTask task);
    }

    public ShareFileAdapter(Context context, ShareContract.ShareView selectListener, ListView listView, ItemActionListener listener) {
        super(context, selectListener);
        this.listView = listView;
        this.listener = listener;
    }

    /**
     * Positions from the ListView include header rows, so the header count is subtracted; with one
     * header, position 1 maps to id 0.
     */
    public final long getItemId(int position) {
        return position - listView.getHeaderViewsCount();
    }

    public final Object getItem(int position) {
        // Header positions and positions past the end give a negative or too-large index and
        // return null instead of throwing.
        int index = position - listView.getHeaderViewsCount();
        return (index < 0 || index >= this.items.size()) ? null : this.items.get(index);
    }

    public final int getCount() {
        return items.size();
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView's holder when one is passed, so every view touched below must be set
        // in each branch or it keeps the previous row's state.
        ViewHolder viewHolder = ViewHolder.obtain(context, convertView, parent, R.layout.c3);
        final TransportTask task = items.get(position);
        ImageView imageView = (ImageView) viewHolder.findView(R.id.fo);
        // The icon is rebuilt only when the view has no drawable, no path tag, or a tag naming a
        // different file; a recycled row already showing this file's icon is left alone.
        if (imageView.getDrawable() == null || imageView.getTag(R.id.cx) == null ||
                ((imageView.getTag(R.id.cx) instanceof String) && !StringUtils.sameContent(task.filePath, (String) imageView.getTag(R.id.cx)))) {
            // Tagging the path first lets later binds of the same task skip the reload above.
            imageView.setTag(R.id.cx, task.filePath);
            // A cached bitmap wins unless it has been recycled, since a recycled Bitmap cannot be
            // drawn.
            Bitmap cachedImage = BitmapCache.getBitmap(task.filePath);
            if (cachedImage != null && !cachedImage.isRecycled()) {
                imageView.setImageBitmap(cachedImage);
            } else {
                // Without a usable cached bitmap, the icon is picked by fileType; only types 5 and
                // 6 load real content, the rest use fixed drawables.
                switch (task.fileType) {
                    case 1:
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bi));
                        break;
                    case 2:
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.cj));
                        break;
                    case 3:
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bc));
                        break;
                    case 5:
                        // For type 5 the content is loaded through the view contract only in state
                        // 0; otherwise a placeholder is shown.
                        if (task.state == 0) {
                            selectListener.loadImage(imageView, task.filePath);
                            break;
                        } else {
                            // Clearing the tag makes the first condition above true on the next
                            // bind, so the real image is tried again once the state changes.
                            imageView.setTag(R.id.cx, null);
                            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ba));
                            break;
                        }
                    case 6:
                        // Type 6 loads through ImageLoader when direction is non-zero or state is
                        // 0; only an incoming-direction-0 task in another state gets the
                        // placeholder, again with the tag cleared.
                        if (task.direction != 0 || task.state == 0) {
                            ImageLoader.loadImage(context, task, imageView, null);
                            break;
                        } else {
                            imageView.setTag(R.id.cx, null);
                            imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.b_));
                            break;
                        }
                    default:
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.bd));
                        break;
                }
            }
        }

        TextView tvDuration = (TextView) viewHolder.findView(R.id.fj);
        // Duration is shown only for types 1 and 2 in state 0 with a positive duration; every
        // other combination hides it so a recycled row does not keep a stale value.
        if (task.duration <= 0 || task.state != 0 || (task.fileType != 2 && task.fileType != 1)) {
            tvDuration.setVisibility(View.GONE);
        } else {
            tvDuration.setText(FileUtils.formatDuration(task.duration));
            tvDuration.setVisibility(View.VISIBLE);
        }
        viewHolder.setText(R.id.fl,task.fileName);
        viewHolder.setText(R.id.fm, task.sizeText);
        SelectView selectView = (SelectView) viewHolder.findView(R.id.fq);
        ProgressBar progressBar = (ProgressBar) viewHolder.findView(R.id.fp);
        TextView tvSpeed = (TextView) viewHolder.findView(R.id.fn);
        TextView tvProcess = (TextView) viewHolder.findView(R.id.fi);
        TextView tvTip = (TextView) viewHolder.findView(R.id.fk);
        // The tip is hidden up front and shown again only by the missing-file case of state 0.
        tvTip.setVisibility(View.GONE);
        // State 0 hides all transfer widgets, states 2 and 3 show live progress, and any other
        // state shows a frozen percentage plus the action.
        switch (task.state) {
            case 0:
                tvSpeed.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                tvProcess.setVisibility(View.GONE);
                selectView.setVisibility(View.GONE);
                // A state-0 task whose file no longer exists gets the action button and a tip
                // text.
                if (!task.exists) {
                    bindSelectAction(viewHolder.findView(R.id.bl), selectView, task);
                    tvTip.setText(context.getResources().getString(R.string.bq));
                    tvTip.setVisibility(View.VISIBLE);
                    break;
                }
                break;
            case 2:
            case 3:
                tvProcess.setVisibility(View.VISIBLE);
                if (task.speed > 0) {
                    tvSpeed.setText(FileUtils.formatSize((long) task.speed) + context.getResources().getString(R.string.gg));
                    tvSpeed.setVisibility(View.VISIBLE);
                } else {
                    tvSpeed.setVisibility(View.GONE);
                }
                // progress is a fraction; 0.425 becomes 42 after the int cast, used both for the
                // bar and the label.
                int p = (int) (task.progress * 100);
                progressBar.setProgress(p);
                progressBar.setVisibility(View.VISIBLE);
                selectView.setVisibility(View.GONE);
                tvProcess.setText(String.valueOf(p) + "%");
                tvProcess.setTextColor(context.getResources().getColor(R.color.bd));
                break;
            default:
                tvProcess.setVisibility(View.VISIBLE);
                tvSpeed.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the bar's space so the row layout does not
                // shift.
                progressBar.setVisibility(View.INVISIBLE);
                tvProcess.setText(String.valueOf((int) (task.progress * 100)) + "%");
                tvProcess.setTextColor(context.getResources().getColor(R.color.bb));
                bindSelectAction(viewHolder.findView(R.id.bl), selectView, task);
                break;
        }
        return viewHolder.itemView;
    }

    private void bindSelectAction(View selectContainer, SelectView selectView, final TransportTask task) {
        // Makes the select view visible with its drawable and default color each time, because a
        // recycled row may have hidden it.
        int defaultColor = context.getResources().getColor(R.color.bb);
        selectView.setVisibility(View.VISIBLE);
        selectView.setImageDrawable(context.getResources().getDrawable(R.drawable.ch));
        selectView.setDefaultColor(defaultColor);
        // The listener is attached to the container, not the select view, and captures this row's
        // task; it is replaced on every bind of a recycled view.
        selectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (ShareFileAdapter.this.listener != null) {
                    ShareFileAdapter.this.listener.onActionClick(task);
                }
            }
        });
    }
}
