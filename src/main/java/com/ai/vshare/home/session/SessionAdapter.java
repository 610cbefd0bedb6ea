/*
 * Drives a ListView of file-transfer rows for one session. Each TransportTask in items is one row,
 * and the rows show either the peer's avatar or this user's avatar. getItemViewType picks the
 * layout from direction, file type and state. getView then binds the avatar, padding, listeners,
 * progress or status, and date separators. Thumbnails load on background threads and reach the
 * right row only when a view tag still matches. Clicks come back to this adapter, which reads the
 * row's task from the R.id.bg tag and then re-requests info, resumes the transfer through
 * LinkedTaskManager and MessageChannel, or opens the file.
 */
package com.ai.vshare.home.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.concurrent.ThreadPools;
import com.ai.vshare.home.VideoFullScreenActivity;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.ImageLoader;
import com.ai.vshare.util.UiHelper;
import com.ai.vshare.widget.RingProgressView;
import com.ai.vshare.widget.SessionItemRelativeLayout;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.image.ImageLoadTask;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.image.ThumbnailLoader;
import com.dorrorex.image.VideoThumbnailTask;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.model.TransportTask;
import com.dorrorex.model.UserInfo;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.FeatureFlags;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.transport.MessageChannel;
import com.dorrorex.transport.Packet;
import com.dorrorex.transport.TransferMessages;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;
import com.dorrorex.util.ViewHolder;

import java.util.ArrayList;

/**
 * One adapter instance is the click and long-click listener for every row view, so each handler
 * must recover its task from the view's R.id.bg tag, not from a position.
 */
public final class SessionAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Used as the Toast context and file opener, and as the host for the long-press menu when it
     * is a SessionActivity.
     */
    Activity activity;
    /**
     * This user's info, read once in the constructor; it supplies the avatar for direction 1 rows
     * and the user id sent in resume messages.
     */
    private UserInfo session;
    /**
     * Backing list whose order is the row order; the date separators compare each row with the one
     * before it.
     */
    ArrayList<TransportTask> items = new ArrayList<>();
    private ListView listView;
    /**
     * 7.5 dp in pixels; the first and last rows get twice this on their outer edge.
     */
    private static final int itemPadding = CommonUtils.dpToPx(7.5f);
    /**
     * Built lazily on first use in bindImageThumb, then shared by all image loads.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Peer avatar inputs for direction 0 rows, passed in the same positions as the user's avatar
     * index, id and name.
     */
    String thumbKey;
    int thumbType;
    String thumbPath;

    /**
     * Captures the avatar inputs for direction 0 rows; items starts empty.
     */
    public SessionAdapter(String thumbKey, int thumbType, String thumbPath) {
        this.session = SwofManager.getInstance().getUserInfo();

        this.thumbKey = thumbKey;
        this.thumbType = thumbType;
        this.thumbPath = thumbPath;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return getItemBean(position);
    }

    private TransportTask getItemBean(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so an id names a different task once the list shifts.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // Captured from the first parent seen; later code takes its context and resources from it.
        if (this.listView == null) {
            this.listView = (ListView) parent;
        }

        int viewType = this.getItemViewType(position);
        TransportTask item = getItemBean(position);
        // Builds or reuses the row view for its type and binds the thumbnail; if no holder comes
        // back for the recycled view, a fresh one is built with no view to reuse.
        ViewHolder mViewHolder = createViewHolder(view, parent, viewType, item);

        if (mViewHolder == null) {
            mViewHolder = createViewHolder(null, parent, viewType, item);
        }

        ImageView ivThumb = (ImageView) mViewHolder.findView(R.id.a6);
        if (ivThumb != null) {
            ivThumb.setVisibility(View.VISIBLE);

            if (ivThumb.getVisibility() == View.VISIBLE) {
                // Direction 0 rows take the peer's avatar and direction 1 rows take this user's
                // avatar; both fall back to a letter avatar when no icon drawable is found.
                if (item.direction == 0) {
                    Drawable avatarDrawable = UiHelper.getIconDrawable(listView.getContext(), thumbType, thumbKey);
                    ivThumb.setImageDrawable(avatarDrawable == null ? UiHelper.getLetterAvatar("", thumbPath, parent.getContext()) : avatarDrawable);
                } else if (item.direction == 1) {
                    // Use current user's avatar
                    Drawable avatarDrawable = UiHelper.getIconDrawable(listView.getContext(),
                            session.avatarIndex, session.userId);
                    ivThumb.setImageDrawable(avatarDrawable == null ? UiHelper.getLetterAvatar("",
                            session.name, parent.getContext()) : avatarDrawable);
                }
            }
        }

        View rootView = mViewHolder.itemView;
        // Position 0 is checked first, so a one-row list doubles only the top padding.
        if (position == 0) {
            rootView.setPadding(0, itemPadding * 2, 0, itemPadding);
        } else if (position == this.getCount() - 1) {
            rootView.setPadding(0, itemPadding, 0, itemPadding * 2);
        } else {
            rootView.setPadding(0, itemPadding, 0, itemPadding);
        }

        // The R.id.bg tag carries the task to onClick and onLongClick, which depend on it.
        if (mViewHolder.findView(R.id.bc) != null) {
            mViewHolder.findView(R.id.bc).setOnClickListener(this);
            mViewHolder.findView(R.id.bc).setOnLongClickListener(this);
            mViewHolder.findView(R.id.bc).setTag(R.id.bg, item);
        }

        if (mViewHolder.findView(R.id.ap) != null) {
            mViewHolder.findView(R.id.ap).setOnClickListener(this);
            mViewHolder.findView(R.id.ap).setTag(R.id.bg, item);
        }

        // Transfer rows use SessionItemRelativeLayout; other roots only get a title, and only for
        // file type 8.
        if (rootView instanceof SessionItemRelativeLayout) {
            ((SessionItemRelativeLayout) rootView).setBindBean(item);

            // Bound again when a running transfer is found stopped by a lost connection
            while (true) {
                TextView tvTitle = (TextView) mViewHolder.findView(R.id.c6);
                if (tvTitle != null) {
                    tvTitle.setText(item.fileName);
                }

                View btnDownload = mViewHolder.findView(R.id.ap);
                ImageView btnPlay = (ImageView) mViewHolder.findView(R.id.fy);
                // btnPlay, btnDownload, tvState, progressView and tvStatus are used without null
                // checks, so every SessionItemRelativeLayout row layout must contain them.
                btnPlay.setTag(R.id.bg, item);
                btnPlay.setOnClickListener(this);
                TextView tvState = (TextView) mViewHolder.findView(R.id.by);
                View progressView = mViewHolder.findView(R.id.fa);
                TextView tvFileSize = (TextView) mViewHolder.findView(R.id.gl);
                TextView tvFormat = (TextView) mViewHolder.findView(R.id.c8);
                if (tvFormat != null) {
                    tvFormat.setText(item.sizeText);
                }
                TextView tvStatus = (TextView) mViewHolder.findView(R.id.bx);

                // States 2 and 3 share one branch, and the loop may rerun this switch once as
                // state 1; any other state leaves the widgets as the recycled view had them.
                switch (item.state) {
                    case 0:
                        btnDownload.setVisibility(View.INVISIBLE);
                        progressView.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.GONE);
                        if (tvStatus.getVisibility() == View.VISIBLE) {
                            tvStatus.setVisibility(View.GONE);
                        }

                        tvState.setTextColor(Color.WHITE);
                        // For file type 5 both the format and state text are hidden; for file type
                        // 2 the state text shows FileUtils.formatDuration of transferredSize,
                        // unless that value is zero.
                        if (item.fileType == 5) {
                            if (tvFormat != null) {
                                tvFormat.setVisibility(View.GONE);
                            }

                            tvState.setVisibility(View.GONE);
                        } else if (item.fileType == 2) {
                            if (item.transferredSize == 0) {
                                tvState.setVisibility(View.GONE);
                            } else {
                                tvState.setVisibility(View.VISIBLE);
                                tvState.setText(FileUtils.formatDuration(item.transferredSize));
                            }

                            if (tvFormat != null) {
                                tvFormat.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvState.setVisibility(View.GONE);
                            if (tvFormat != null) {
                                tvFormat.setVisibility(View.VISIBLE);
                            }
                        }

                        // State 0 rows hide the size counter that state 1 rows show.
                        if (tvFileSize != null && tvFileSize.getVisibility() == View.VISIBLE) {
                            tvFileSize.setVisibility(View.GONE);
                        }
                        break;
                    case 1:
                        // State 1 shows a status message chosen by errorCode (201 to 210 each map
                        // to their own string, anything else to h8) plus the fy button, which
                        // onClick uses to resume.
                        tvStatus.setVisibility(View.VISIBLE);
                        String statusText;
                        switch (item.errorCode) {
                            case 201:
                                statusText = AppContextHolder.context.getString(R.string.h2);
                                break;
                            case 202:
                                statusText = AppContextHolder.context.getString(R.string.gz);
                                break;
                            case 203:
                                statusText = AppContextHolder.context.getString(R.string.h3);
                                break;
                            case 204:
                                statusText = AppContextHolder.context.getString(R.string.h4);
                                break;
                            case 205:
                                statusText = AppContextHolder.context.getString(R.string.h1);
                                break;
                            case 206:
                                statusText = AppContextHolder.context.getString(R.string.h6);
                                break;
                            case 207:
                                statusText = AppContextHolder.context.getString(R.string.h9);
                                break;
                            case 208:
                                statusText = AppContextHolder.context.getString(R.string.h0);
                                break;
                            case 209:
                                statusText = AppContextHolder.context.getString(R.string.h5);
                                break;
                            case 210:
                                statusText = AppContextHolder.context.getString(R.string.h7);
                                break;
                            default:
                                statusText = AppContextHolder.context.getString(R.string.h8);
                                break;
                        }
                        tvStatus.setText(statusText);

                        progressView.setVisibility(View.VISIBLE);
                        btnDownload.setVisibility(View.GONE);
                        btnPlay.setVisibility(View.VISIBLE);
                        tvState.setVisibility(View.GONE);

                        // The progress widget must be a ProgressBar or a RingProgressView;
                        // progress is a fraction, so 0.425 becomes 42.
                        if (progressView instanceof ProgressBar) {
                            ((ProgressBar) progressView).setProgress((int) (item.progress * 100));
                        } else {
                            ((RingProgressView) progressView).setProgress((int) (item.progress * 100));
                        }

                        if (tvFileSize != null) {
                            if (tvFileSize.getVisibility() != View.VISIBLE) {
                                tvFileSize.setVisibility(View.VISIBLE);
                            }
                            // With a fileSize of 2,000,000 and a progress of 0.5, the text is
                            // formatSizeShort(1,000,000) + "/" + formatSizeShort(2,000,000).
                            String total = FileUtils.formatSizeShort(item.fileSize);
                            tvFileSize.setText(FileUtils.formatSizeShort((long) (item.fileSize * item.progress)) + "/" + total);
                        }
                        break;
                    case 2:
                    case 3:
                        // States 2 and 3 draw a live transfer, but only while SwofManager reports
                        // a connection.
                        tvState.setTextColor(listView.getResources().getColor(R.color.bj));

                        // Without a connection, the row is moved to state 1 and its resume state
                        // is cleared, on both this task and the live task in LinkedTaskManager.
                        // The change is saved, then the loop repeats so that the same pass draws
                        // the state 1 layout.
                        if (!SwofManager.getInstance().isConnected) {
                            item.state = 1;
                            item.resumeState = 0;

                            TransportTask other;
                            if (item.direction == 1) {
                                other = LinkedTaskManager.getInstance().getSendTask(item.getTaskId());
                            } else {
                                other = LinkedTaskManager.getInstance().getReceiveTask(item.getTaskId());
                            }
                            if (other != null) {
                                other.resumeState = 0;
                            }

                            RecordDbManager.getInstance().saveTransferAsync(item);
                            continue;
                        }

                        if (progressView.getVisibility() != View.VISIBLE) {
                            progressView.setVisibility(View.VISIBLE);
                        }
                        if (progressView instanceof ProgressBar) {
                            ((ProgressBar) progressView).setProgress((int) (item.progress * 100));
                        } else {
                            ((RingProgressView) progressView).setProgress((int) (item.progress * 100));
                        }

                        // At progress 0 the state text is the ia string, and between 0 and 1 it is
                        // the formatted speed; at 1 or above it keeps the text it already had.
                        if (item.progress == 0F) {
                            tvState.setText(R.string.ia);
                        } else if (item.progress < 1F) {
                            tvState.setText(FileUtils.formatSize((long) item.speed) + "");
                        }
                        if (btnDownload.getVisibility() != View.VISIBLE) {
                            btnDownload.setVisibility(View.VISIBLE);
                        }
                        if (tvState.getVisibility() != View.VISIBLE) {
                            tvState.setVisibility(View.VISIBLE);
                        }
                        if (tvFormat != null && tvFormat.getVisibility() != View.VISIBLE) {
                            tvFormat.setVisibility(View.VISIBLE);
                        }

                        if (btnPlay.getVisibility() == View.VISIBLE) {
                            btnPlay.setVisibility(View.GONE);
                        }
                        if (tvStatus.getVisibility() == View.VISIBLE) {
                            tvStatus.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        break;
                }
                // Ends the loop after a single pass; only the continue above causes a second one.
                break;
            }
        } else if (item.fileType == 8) {
            TextView tvTitle = (TextView) mViewHolder.findView(R.id.c6);
            if (tvTitle != null) {
                tvTitle.setText(item.fileName);
            }
        }

        TextView tvDate = (TextView) mViewHolder.findView(R.id.j2);

        if (tvDate != null) {
            // Timestamps are in milliseconds. A row shows its date if it is first, or if it comes
            // more than 180,000 ms (three minutes) after the row before it; for example, rows
            // 150,000 ms apart share one header, but rows 181,000 ms apart do not.
            long time = getItemBean(position).timestamp;
            if (time > 0) {
                String nDate = FormatUtils.formatDate(time);
                if (null != nDate) {
                    if (position == 0) {
                        tvDate.setVisibility(View.VISIBLE);
                        tvDate.setText(nDate);
                    } else {
                        long lastModified = getItemBean(position - 1).timestamp;
                        if (time - lastModified > 3 * 60 * 1000) {
                            tvDate.setVisibility(View.VISIBLE);
                            tvDate.setText(nDate);
                        } else {
                            tvDate.setVisibility(View.GONE);
                        }
                    }
                } else {
                    tvDate.setVisibility(View.GONE);
                }
            } else {
                tvDate.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    /**
     * Inflates or reuses the layout for the view type and binds its thumbnail. Cases that break
     * fall through to the placeholder at the end, and cases that return have already set their own
     * image.
     */
    private ViewHolder createViewHolder(View view, ViewGroup parent, int viewType, TransportTask item) {
        ViewHolder mViewHolder;
        ImageView ivThumb;

        switch (viewType) {
            case 1:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bg);
                ivThumb = (ImageView) mViewHolder.findView(R.id.c2);
                break;
            case 2:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bk);
                bindVideoThumb(item, mViewHolder);
                return mViewHolder;
            case 3:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bi);
                bindImageThumb(item, mViewHolder);
                return mViewHolder;
            case 4:
                // Types 4 and 9 (file type 8) and type 11 have no thumbnail to bind.
                return ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bj);
            case 5: {
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bm);
                ImageView ivIcon = (ImageView) mViewHolder.findView(R.id.c2);
                // File type 6 icons go through ImageLoader keyed by task id; every other type gets
                // the static placeholder.
                if (item.fileType == 6) {
                    TransportFileBean fileBean = new TransportFileBean();
                    fileBean.filePath = item.filePath;
                    ImageLoader.loadImage(parent.getContext(), fileBean, ivIcon, String.valueOf(item.getTaskId()));
                    return mViewHolder;
                }
                ivIcon.setImageResource(getPlaceholderImage(item.fileType));
                return mViewHolder;
            }
            case 6:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bl);
                ivThumb = (ImageView) mViewHolder.findView(R.id.c2);
                break;
            case 7:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bp);
                bindVideoThumb(item, mViewHolder);
                return mViewHolder;
            case 8:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bn);
                bindImageThumb(item, mViewHolder);
                return mViewHolder;
            case 9:
                return ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bo);
            // Type 11 (state 5) only shows a text, picked from requested and direction: am, dz, dg
            // or an.
            case 11: {
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bc);
                TextView peer_req_file_name = (TextView) mViewHolder.findView(R.id.aq);
                if (item.requested) {
                    if (item.direction == 0) {
                        peer_req_file_name.setText(R.string.am);
                    } else {
                        peer_req_file_name.setText(R.string.dz);
                    }
                } else {
                    if (item.direction == 0) {
                        peer_req_file_name.setText(R.string.dg);
                    } else {
                        peer_req_file_name.setText(R.string.an);
                    }
                }
                return mViewHolder;
            }
            // Types 0 and 5 without a recognized file type. A cached bitmap is used only while
            // progress is below 1; otherwise file type 6 loads its icon and everything else falls
            // to the placeholder.
            default:
                mViewHolder = ViewHolder.obtain(parent.getContext(), view, parent, R.layout.bh);
                ivThumb = (ImageView) mViewHolder.findView(R.id.c2);

                Bitmap icon = loadThumbnail(item);
                if (icon != null && item.progress < 1) {
                    ivThumb.setImageBitmap(icon);
                    return mViewHolder;
                }
                if (item.fileType == 6) {
                    TransportFileBean fileBean = new TransportFileBean();
                    fileBean.filePath = item.filePath;
                    ImageLoader.loadImage(parent.getContext(), fileBean, ivThumb, String.valueOf(item.getTaskId()));
                    return mViewHolder;
                }
                break;
        }
        ivThumb.setImageResource(getPlaceholderImage(item.fileType));
        return mViewHolder;
    }

    @Override
    public final int getItemViewType(int position) {
        // The base is 0 for direction 0 and 5 for any other direction, plus 1, 2, 3 or 4 for file
        // types 1, 2, 5 or 8. For example, direction 1 with file type 2 gives 7, the bp video
        // layout. State 5 overrides all of this with 11, so type 10 is never produced.
        TransportTask item = getItemBean(position);
        int type;
        if (item.state == 5) {
            type = 11;
        } else {
            type = item.direction == 0 ? 0 : 5;
            if (item.fileType == 1) {
                type += 1;
            } else if (item.fileType == 2) {
                type += 2;
            } else if (item.fileType == 5) {
                type += 3;
            } else if (item.fileType == 8) {
                type += 4;
            }
        }
        return type;
    }

    @Override
    public final int getViewTypeCount() {
        // Must cover the largest type, 11, so there are twelve slots.
        return 12;
    }

    /**
     * Binds an image row. A cached bitmap is shown at once for direction 1, or while progress is
     * below 1; otherwise the file or its stored thumbnail is loaded in the background.
     */
    private void bindImageThumb(final TransportTask item, ViewHolder mViewHolder) {
        ImageView ivThumb = (ImageView) mViewHolder.findView(R.id.c2);
        ivThumb.setOnClickListener(this);
        ivThumb.setOnLongClickListener(this);
        ivThumb.setTag(R.id.bg, item);
        final Bitmap bitmap = loadThumbnail(item);
        // A state 1 row with no cached bitmap shows the ba drawable until something else replaces
        // it.
        if (bitmap == null && item.state == 1) {
            ivThumb.setImageResource(R.drawable.ba);
        }
        final double ratio = item.widthHeightRatio;
        final String key = String.valueOf(item.getTaskId());
        // The task-id key lets async callbacks confirm that the recycled view still belongs to
        // this task before drawing.
        ivThumb.setTag(R.id.jn, key);

        sizeImageView(ivThumb, bitmap, ratio, false);
        if (bitmap != null && item.direction == 1) {
            ivThumb.setImageBitmap(bitmap);
        } else if (bitmap != null && item.progress < 1) {
            ivThumb.setImageBitmap(bitmap);
        } else {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    String imgUrl = item.filePath;
                    // Reads as (state not 0 and direction 0) or file missing; in either case the
                    // stored thumbnail for the task id is used instead of the file itself.
                    if (item.state != 0 && item.direction == 0 || !FileUtils.fileExists(item.filePath)) {
                        imgUrl = ThumbnailLoader.getThumbnailPath(String.valueOf(item.getTaskId()));
                        if (!FileUtils.fileExists(imgUrl)) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (key.equals(ivThumb.getTag(R.id.jn))) {
                                        ivThumb.setImageResource(R.drawable.ba);
                                        // Sizes to a square box, and relies on the view holding a
                                        // RoundedDrawable after setImageResource.
                                        sizeImageView(ivThumb, ((RoundedDrawable) ivThumb.getDrawable()).getSourceBitmap(), 1.0, false);
                                    }
                                }
                            });
                            return;
                        }
                    }

                    imgUrl = "file://" + imgUrl;
                    com.nostra13.universalimageloader.core.ImageLoader finalLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
                    ImageView imageView = ivThumb;
                    // Memory cache, exact scaling, RGB_565 pixels and EXIF orientation; built once
                    // and reused by later loads.
                    if (displayOptions == null) {
                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                        builder.cacheInMemory(true);
                        builder.imageScaleType(ImageScaleType.EXACTLY);
                        DisplayImageOptions.Builder config = builder.bitmapConfig(Bitmap.Config.RGB_565);
                        config.considerExifParams(true);
                        displayOptions = config.build();
                    }
                    finalLoader.displayImage(imgUrl, new ImageViewAware(imageView), displayOptions,
                            new SimpleImageLoadingListener() {
                                // While loading, the view shows the cache bitmap captured earlier,
                                // which may be null.
                                @Override
                                public void onLoadingStarted(String imageUri, final View view) {
                                    ThreadUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (key.equals(view.getTag(R.id.jn))) {
                                                ivThumb.setImageBitmap(bitmap);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedBitmap) {
                                    ThreadUtils.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (key.equals(view.getTag(R.id.jn))) {
                                                ivThumb.setImageBitmap(loadedBitmap);
                                                // The view is resized only when no ratio was stored,
                                                // since a stored ratio already fixed the size before
                                                // loading.
                                                if (ratio == 0D) {
                                                    sizeImageView(ivThumb, loadedBitmap, ratio, false);
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                }
            });
        }
    }

    /**
     * Direction 0 thumbnails are cached under the task id and others under the file path, matching
     * the keys used elsewhere in this adapter.
     */
    private static Bitmap loadThumbnail(TransportTask item) {
        if (item.direction == 0) {
            return BitmapCache.getBitmap(String.valueOf(item.getTaskId()));
        } else {
            return BitmapCache.getBitmap(item.filePath);
        }
    }

    /**
     * Binds a video row. Any thumbnail task still pending on this recycled view is cancelled, then
     * the cached bitmap is shown or a new VideoThumbnailTask is started on the fixed pool.
     */
    private void bindVideoThumb(TransportTask item, ViewHolder mViewHolder) {
        ImageView ivThumb = (ImageView) mViewHolder.findView(R.id.c2);
        ivThumb.setOnClickListener(this);
        ivThumb.setOnLongClickListener(this);
        ivThumb.setTag(R.id.bg, item);
        final TransportFileBean fileBean = new TransportFileBean();
        fileBean.filePath = item.filePath;
        fileBean.fileName = item.fileName;
        fileBean.id = item.id;
        ivThumb.setTag(R.id.cx, fileBean.filePath);
        final Bitmap bitmap = loadThumbnail(item);
        // R.id.ir holds the pending task for this view; cancelling it stops a late result from
        // landing on a view now showing another task.
        final ImageLoadTask oldTask = (VideoThumbnailTask) ivThumb.getTag(R.id.ir);
        if (oldTask != null) {
            oldTask.cancelled = true;
            ivThumb.setTag(R.id.ir, null);
        }
        if (bitmap == null && item.state == 1) {
            ivThumb.setImageResource(R.drawable.cj);
        }

        final double ratio = item.widthHeightRatio;
        sizeImageView(ivThumb, bitmap, ratio, true);
        if (bitmap != null) {
            ivThumb.setImageBitmap(bitmap);
        } else {
            final VideoThumbnailTask newTask = new VideoThumbnailTask(item, ivThumb, fileBean.filePath) {
                @Override
                protected final void showBitmap(final Bitmap bitmap) {
                    // cancelled is checked both before posting and on the main thread, since the
                    // view may be rebound in between.
                    if (!cancelled) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled) {
                                    if (ratio == 0D) {
                                        sizeImageView(ivThumb, bitmap, ratio, true);
                                    }
                                    ivThumb.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }
            };
            // Stored so that the next bind of this view can cancel it.
            ivThumb.setTag(R.id.ir, newTask);
            ThreadPools.getFixedExecutor().execute(newTask);
        }
    }

    /**
     * Sets the view's layout size. A usable ratio gives FIT_CENTER at that ratio, and none gives a
     * CENTER_CROP square. Videos with a ratio use the full standard width, and everything else
     * uses two thirds of it.
     */
    private static void sizeImageView(ImageView imageView, Bitmap bitmap, double aspectRatio, boolean isVideo) {
        double ratio;
        final Bitmap oldBitmap = bitmap;

        // Zero and NaN both count as no ratio.
        boolean hasRatio = aspectRatio != 0d && !Double.isNaN(aspectRatio);
        if (hasRatio) {
            ratio = aspectRatio;
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            ratio = 1D;
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        float maxSize = hasRatio && isVideo ? 1F : 2F / 3F;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if (ratio > 0) {
            // Screen width minus 123 dp. For a 1080 px screen where 123 dp is 369 px, the standard
            // width is 711. A 1.5 ratio image then gets 474 x 316, a 0.5 ratio gets 237 x 474, and
            // no ratio gives a 474 x 474 square.
            int standardWidth = CommonUtils.getScreenWidth() - CommonUtils.dpToPx(81 + 12 + 12 + 18);
            if (ratio >= 1) {
                lp.width = (int) (standardWidth * maxSize);
                lp.height = (int) (lp.width / ratio);
            } else {
                lp.height = (int) (standardWidth * maxSize);
                lp.width = (int) (lp.height * ratio);
            }
        } else if (oldBitmap != null) {
            int width = oldBitmap.getWidth();
            int height = oldBitmap.getHeight();

            int standardWidth = CommonUtils.getScreenWidth() - CommonUtils.dpToPx(81 + 12 + 12 + 18);
            if (width >= height) {
                lp.width = (int) (standardWidth * maxSize);
                lp.height = lp.width * height / width;
            } else {
                lp.height = (int) (standardWidth * maxSize);
                lp.width = lp.height * width / height;
            }
        }

        imageView.setLayoutParams(lp);
    }

    private static int getPlaceholderImage(int mediaType) {
        // File type 1 gets the bi drawable and every other type gets bj.
        return mediaType == 1 ? R.drawable.bi : R.drawable.bj;
    }

    /**
     * Rows identify their task through the R.id.bg tag; ap re-requests file info, bc and c2 open
     * the item, and fy resumes a transfer.
     */
    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.ap: {
                // Re-request file info
                TransportTask t = (TransportTask) view.getTag(R.id.bg);
                // Set before sending, so the row reads as requested even when the send is refused
                // below.
                t.requested = true;
                SwofManager manager = SwofManager.getInstance();
                int[] taskIds = {t.id};
                int taskType = t.direction;
                boolean sent;
                // The request goes out only if the peer's features pass FeatureFlags; the packet
                // carries msgType 1, the task id and the direction as cType.
                if (manager.remoteDevice != null) {
                    if (!FeatureFlags.isFlagSet(manager.remoteDevice.features)) {
                        sent = false;
                    } else {
                        Packet packet = new Packet();
                        packet.putInt("msgType", 1);
                        packet.putIntArray("fIds", taskIds);
                        packet.putInt("cType", taskType);
                        MessageChannel.send(manager.remoteDevice.ip, manager.remoteDevice.serverPort, packet);
                        sent = true;
                    }
                } else {
                    // With no remote device nothing is sent, but the request is still recorded in
                    // the database.
                    sent = true;
                }
                // When refused, only a live task in LinkedTaskManager is marked and the database
                // is left unchanged.
                if (!sent) {
                    Toast.makeText(activity, R.string.bj, Toast.LENGTH_SHORT).show();
                    // A history row may have no live task in the manager.
                    TransportTask linked = t.direction == 1 ? LinkedTaskManager.getInstance().getSendTask(t.id)
                            : LinkedTaskManager.getInstance().getReceiveTask(t.id);
                    if (linked != null) {
                        linked.requested = true;
                    }
                    break;
                }
                RecordDbManager.getInstance().markRequested(t.getTaskId());
                break;
            }
            case R.id.bc:
                onItemClicked(view);
                break;
            case R.id.c2:
                onItemClicked(view);
                break;
            case R.id.fy:
                // Needs a connected peer whose features pass FeatureFlags; otherwise it only shows
                // a toast.
                TransportTask task = (TransportTask) view.getTag(R.id.bg);
                PeerInfo peer = SwofManager.getInstance().remoteDevice;
                if (peer == null) {
                    Toast.makeText(activity, R.string.cf, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FeatureFlags.isFlagSet(peer.features)) {
                    Toast.makeText(activity, R.string.bj, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Puts the row into running state 3 with zero speed, so notifyDataSetChanged
                // redraws it as a progress row.
                task.resumeState = 1;
                task.state = 3;
                task.updateSpeed(0L);
                // Direction 1 resends the file through LinkedTaskManager under this session and
                // user id; direction 0 asks the peer to resume, with resumeState 1 in the message.
                if (task.direction == 1) {
                    // resend file
                    ArrayList<FileInfo> list = new ArrayList<>();
                    list.add(LinkedTaskManager.getInstance().toFileInfo(task));
                    LinkedTaskManager.getInstance().sendFiles(list, task.sessionId, SwofManager.getInstance().getUserInfo().userId);

                    TransportTask transportTask = LinkedTaskManager.getInstance().getSendTask(task.getTaskId());
                    if (transportTask != null) {
                        transportTask.resumeState = 1;
                    }

                    SwofManager.getInstance().sendTransportTask(task, null);
                } else if (task.direction == 0) {
                    TransportTask transportTask = LinkedTaskManager.getInstance().getReceiveTask(task.getTaskId());
                    if (transportTask != null) {
                        transportTask.resumeState = 1;
                    }
                    Packet packet = TransferMessages.buildResumeMessage(new int[]{task.id}, session.userId, task.resumeState);
                    MessageChannel.send(peer.ip, peer.serverPort, packet);
                }
                // Redraws every row; while the connection is down, the getView loop turns this row
                // back into state 1.
                notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * File type 8 rows do nothing. Direction 0 rows open only in state 0; in any other state a
     * toast is shown.
     */
    private void onItemClicked(View view) {
        TransportTask item = (TransportTask) view.getTag(R.id.bg);
        if (item.fileType != 8) {
            if (item.direction == 0 && item.state != 0) {
                Toast.makeText(activity, activity.getResources().getString(R.string.cn), Toast.LENGTH_SHORT).show();
            } else {
                openItem(view.getContext(), item);
            }
        }
    }

    /**
     * Videos open full screen with every file type 2 item in list order, while file type 6 goes
     * through openReceivedItem and anything else through openFile. Each open is then logged.
     */
    public final void openItem(Context context, TransportFileBean fileBean) {
        if (fileBean.fileType == 2) {
            Intent intent = new Intent(context, VideoFullScreenActivity.class);
            intent.putExtra("video_item", fileBean);
            ArrayList<TransportTask> transportTaskArrayList = new ArrayList<>();
            for (TransportTask i : items) {
                if (i.fileType == 2) {
                    transportTaskArrayList.add(i);
                }
            }
            // indexOf depends on the bean's equality with the list entries, and gives -1 if none
            // matches.
            intent.putExtra("video_pos", transportTaskArrayList.indexOf(fileBean));
            intent.putParcelableArrayListExtra("video_list", transportTaskArrayList);
            context.startActivity(intent);
        } else {
            if (fileBean.fileType == 6) {
                TransportFileBean fileBean2 = new TransportFileBean();
                fileBean2.filePath = fileBean.filePath;
                fileBean2.fileName = fileBean.fileName;
                FileUtils.openReceivedItem(activity, fileBean2);
            } else {
                FileUtils.openFile(activity, fileBean.filePath);
            }
        }

        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "";
        builder.module = "home";
        builder.action = SwofManager.getInstance().isConnected ? "" : "";
        builder.size = String.valueOf(fileBean.fileSize);
        builder.fileType = String.valueOf(fileBean.fileType);
        builder = builder.setSuffix(FileUtils.getFileExtension(fileBean.filePath, false));
        builder.ckUrl = "";
        builder.send();
    }

    @Override
    public final boolean onLongClick(View view) {
        // Only c2 and bc open the file menu, and only when the host is a SessionActivity.
        switch (view.getId()) {
            case R.id.c2:
            case R.id.bc:
                TransportTask t = (TransportTask) view.getTag(R.id.bg);
                if (activity instanceof SessionActivity) {
                    ((SessionActivity) activity).showFileMenu(t);
                }
                break;
            default:
                break;
        }
        // Returning true consumes every long press, so a click never follows it.
        return true;
    }

}
