/*
 * One-button notice dialog built on the same bottom-anchored layout as ConfirmDialog, with a fixed
 * message and an upper-cased title from string resources. The left button is hidden, so only the
 * right button's onConfirm path runs, followed by dismiss. Touching outside closes the dialog
 * without calling the listener. Each show() also sends a view log for page c_d in module set.
 */
package com.ai.vshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.dorrorex.stats.WaLog;
import com.dorrorex.util.CommonUtils;

/**
 * This is the prompt dialog
 */

public final class PromptDialog extends Dialog implements View.OnClickListener {
  private Context context;
  private LinearLayout contentView;
  private DialogListener listener;


  public PromptDialog(Context context, DialogListener listener) {
    super(context, R.style.b);
    this.context = context;
    this.listener = listener;

    Window dialogWindow = getWindow();
    dialogWindow.setGravity(Gravity.BOTTOM);
    setCanceledOnTouchOutside(true);

    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    // Bottom gravity makes y an offset up from the bottom edge, here 20 dp.
    lp.y = CommonUtils.dpToPx(20);

    contentView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.x, null);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    layoutParams.leftMargin = (int) this.context.getResources().getDimension(R.dimen.h);

    layoutParams.rightMargin = (int) this.context.getResources().getDimension(R.dimen.h);

    setContentView(contentView, layoutParams);

    ((TextView) contentView.findViewById(R.id.iw)).setText(this.context.getResources().getString(R.string.b1));

    ((TextView) contentView.findViewById(R.id.jl)).setText(this.context.getResources().getString(R.string.b0).toUpperCase());

    findViewById(R.id.ae).setOnClickListener(this);

    findViewById(R.id.ab).setOnClickListener(this);

    // Hiding ab leaves ae as the only button, though both keep their click listener.
    findViewById(R.id.ab).setVisibility(View.GONE);

  }

  @Override
  public final void onClick(View v) {
    // The cancel branch is reachable only if ab is made visible again.
    if (v.getId() == R.id.ab) {
      listener.onCancel();
      this.dismiss();
    } else if (v.getId() == R.id.ae) {
      listener.onConfirm();
      this.dismiss();
    }
  }

  @Override
  public final void show() {
    super.show();
    // The log is sent after super.show(), once per call, so showing the dialog twice logs twice.
    WaLog.Builder builder = new WaLog.Builder();
    builder.logType = "view";
    builder.module = "set";
    builder.page = "c_d";
    builder.send();
  }
}
