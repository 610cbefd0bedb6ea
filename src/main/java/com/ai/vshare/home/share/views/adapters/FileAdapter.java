/*
 * Base class for the share-screen adapters. It holds a list of file beans and sets each bean's
 * isSelected flag from LinkedTaskManager.containsFile. It forwards selection changes to the share
 * view and picks a thumbnail source from each bean's fileType. Subclasses supply getView and the
 * count and item methods, and call loadThumbnail and notifySelect from their rows. The selection
 * flag lives on the bean itself, so any adapter holding the same bean object sees the same state.
 */
package com.ai.vshare.home.share.views.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.home.share.contract.ShareContract;
import com.ai.vshare.util.ImageLoader;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.SwofManager;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.VideoThumbnailTask;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class FileAdapter<T extends TransportFileBean> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    /**
     * Receives selection updates and image-load requests. It may be null: then notifySelect does
     * nothing, and loadThumbnail uses the configured imageLoader for enabled fileType 5 beans.
     */
    protected ShareContract.ShareView selectListener;

    public FileAdapter(Context context, ShareContract.ShareView selectListener) {
        this.items = new ArrayList<>();
        this.context = context;
        this.selectListener = selectListener;
    }

    /**
     * Removal uses the bean's equals. If the bean is not in the list, the list stays the same but
     * the views are still redrawn.
     */
    public void removeItem(TransportFileBean item) {
        items.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Flags are refreshed on the incoming beans before they are copied in, so every row renders
     * with the current queue state. The argument must be a different list from this.items:
     * clearing first would empty it, and nothing would be added back.
     */
    public void setItems(List<T> items) {
        this.items.clear();
        for (T f : items) {
            f.isSelected = LinkedTaskManager.getInstance().containsFile(f);
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public final void notifySelect(SelectView selectView, ImageView checkImg, boolean checked, T item) {
        if (selectListener != null) {
            selectListener.updateSelection(selectView, checkImg, checked, item);
        }
    }

    /**
     * Unlike setItems, a bean with a null filePath keeps whatever flag it already had.
     */
    public final void refreshItems() {
        for (T f : items) {
            if (f.filePath != null) {
                f.isSelected = LinkedTaskManager.getInstance().containsFile(f);
            }
        }
        notifyDataSetChanged();
    }

    public final List<T> getItems() {
        return this.items;
    }

    /**
     * With a positive duration the result is the formatted duration, a middle dot, then sizeText.
     * With zero or a negative duration it is just sizeText.
     */
    public static String formatSubtitle(TransportFileBean item) {
        if (item.duration>0) {
            return FileUtils.formatDuration(item.duration) + " \u00b7 " + item.sizeText;
        } else {
            return item.sizeText;
        }
    }

    /**
     * The R.id.cx tag records which path the view currently shows. The view reloads only if it has
     * no drawable, has no tag, or has a String tag naming another path. A view with a drawable and
     * a non-String tag is left untouched.
     */
    protected final void loadThumbnail(final ImageView imageView, final TransportFileBean item) {
        // Only update the imageView when it's empty or the image resource is not matched.
        if (imageView.getDrawable() == null || imageView.getTag(R.id.cx) == null
                || imageView.getTag(R.id.cx) instanceof String && !StringUtils.sameContent(item.filePath, (String) imageView.getTag(R.id.cx))) {
            imageView.setTag(R.id.cx, item.filePath);

            // A cached bitmap that is not recycled takes priority over every fileType-specific
            // source.
            final Bitmap b = BitmapCache.getBitmap(item.filePath);
            if (b != null && !b.isRecycled()) {
                imageView.setImageBitmap(b);
                return;
            }

            switch (item.fileType) {
                case 1:
                    imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bi));
                    break;
                case 2: {
                    // The drawable is cleared first so a recycled view doesn't keep the previous
                    // file's picture while VideoThumbnailTask runs in the background.
                    imageView.setImageDrawable(null);
                    final VideoThumbnailTask videoTask = new VideoThumbnailTask(item, imageView, item.filePath);
                    ThreadUtils.runInBackground(videoTask);
                    break;
                }
                case 3:
                    imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bc));
                    break;
                case 4:
                    imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bh));
                    break;
                case 5:
                    // Enabled beans are loaded by path, through the share view when one was given
                    // or through the configured imageLoader otherwise. Disabled beans get a fixed
                    // drawable.
                    if (item.isEnabled) {
                        imageView.setImageDrawable(null);
                        if (this.selectListener != null) {
                            this.selectListener.loadImage(imageView, item.filePath);
                            break;
                        } else {
                            SwofManager.getInstance().getConfig().imageLoader.displayImage(imageView, item.filePath);
                            break;
                        }
                    } else {
                        imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ba));
                        break;
                    }
                case 6: {
                    ImageLoader.loadImage(this.context, item, imageView, null);
                    break;
                }
                // Any fileType without its own case gets a fallback drawable.
                default:
                    imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bd));
                    break;
            }
        }
    }
}
