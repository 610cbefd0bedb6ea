package com.ai.vshare.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.ai.vshare.R;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.CommonUtils;

/**
 * Helpers of the share-center and file-browser screens that have no counterpart elsewhere in the
 * app.
 */
public class ShareUtils {

    /** Styles a title bar's back (or close) text: back arrow on its left, 16sp, centred. */
    public static void applyBackStyle(TextView backView) {
        backView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.be, 0, 0, 0);
        backView.setCompoundDrawablePadding(CommonUtils.dpToPx(6));
        backView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        backView.setGravity(Gravity.CENTER_VERTICAL);
        backView.setPadding(CommonUtils.dpToPx(12), 0, CommonUtils.dpToPx(12), 0);
    }

    /** Puts text on the clipboard. */
    public static void copyText(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Sends one file through the share center: SwofActivity's action_send_file sends it at once
     * when a peer is connected, else opens the connect page.
     */
    public static void shareFile(TransportFileBean file, Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, "com.ai.vshare.home.sharecenter.local.SwofActivity");
        intent.setAction("action_send_file");
        intent.putExtra("file_path", file.filePath);
        activity.startActivity(intent);
    }
}
