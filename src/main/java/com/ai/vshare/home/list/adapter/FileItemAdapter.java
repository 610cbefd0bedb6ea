package com.ai.vshare.home.list.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.home.contact.model.FileItem;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.model.UserInfo;
import com.dorrorex.util.ViewHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * List adapter for file rows. Callers fill the public items list directly, so they must call
 * notifyDataSetChanged themselves after changing it.
 */
public final class FileItemAdapter extends BaseAdapter {
    public ArrayList<FileItem> items = new ArrayList<>();
    private Context context;

    public FileItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        // The row position doubles as the id, so ids are not stable across changes to items.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        ViewHolder holder = ViewHolder.obtain(context, convertView, parent, R.layout.ar);
        final FileItem item = this.items.get(position);

        final String text = item.name;
        holder.setText(R.id.ju, text);

        if (item.status == null) {
            holder.findView(R.id.jr).setVisibility(View.GONE);
        } else {
            holder.findView(R.id.jr).setVisibility(View.VISIBLE);
            holder.setText(R.id.jr, item.status);
        }

        // The size field is passed to the date formatter. A null result shows as an empty string
        // rather than stale recycled text.
        String date = FormatUtils.formatDate(item.lastActive);
        holder.setText(R.id.jq, date == null ? "" : date);

        final ImageView iconView = (ImageView) holder.findView(R.id.jp);
        // Always written, even when empty, so a recycled row never keeps the badge text of an
        // earlier item.
        holder.setText(R.id.jv, item.online ? context.getResources().getString(R.string.az) : "");

        int fileType = item.avatar;

        // Type 1 rows load the avatar file off the main thread and then apply it back on the main
        // thread.
        if (fileType == 1) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    final File file = UserInfo.getAvatarFile(item.id);
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (file.exists()) {
                                // Clearing the URI first makes the ImageView reload when the same
                                // file URI is set again.
                                iconView.setImageURI(null);
                                iconView.setImageURI(Uri.fromFile(file));
                            } else {
                                // Falls back to a generated letter avatar when no avatar file
                                // exists on disk.
                                iconView.setImageDrawable(UiHelper.getLetterAvatar("U", item.name, context));
                            }
                        }
                    });
                }
            });
        } else {
            if (fileType == -1) {
                // Type -1 uses a fixed drawable. Every other type gets a letter avatar.
                iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.a));
            } else {
                iconView.setImageDrawable(UiHelper.getLetterAvatar("U", item.name, context));
            }
        }

        TextView countView = (TextView) holder.findView(R.id.ji);

        // Zero or negative counts hide the count view.
        if (item.unreadCount > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.valueOf(item.unreadCount));
        } else {
            holder.findView(R.id.ji).setVisibility(View.GONE);
        }

        // The item is stored on the row view under the bg tag, so click handlers can read it back.
        holder.itemView.setTag(R.id.bg, item);
        return holder.itemView;
    }
}
