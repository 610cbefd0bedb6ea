/*
 * Bottom-anchored two-button dialog whose texts are set by the caller. The constructor inflates
 * layout x with side margins, wires left button ab and right button ae to onClick, and shows both.
 * A left tap calls the listener's onCancel and a right tap its onConfirm, each followed by
 * dismiss. A touch outside closes the dialog without calling the listener.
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
import com.dorrorex.util.CommonUtils;

/**
 * This is the confirm dialog
 */

public final class ConfirmDialog extends Dialog implements View.OnClickListener{

  private LinearLayout contentView;
  public Context context;
  private DialogListener listener;
  public TextView leftButton;
  private TextView rightButton;

  public ConfirmDialog(Context context, DialogListener listener) {

    super(context, R.style.b);

    this.context = context;

    this.listener = listener;

    Window dialogWindow = getWindow();
    // With bottom gravity, y is an offset up from the bottom edge, so the dialog sits 20 dp above
    // it.
    dialogWindow.setGravity(Gravity.BOTTOM);
    setCanceledOnTouchOutside(true);

    WindowManager.LayoutParams lp = dialogWindow.getAttributes();

    lp.y = CommonUtils.dpToPx(20);

    contentView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.x, null);

    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    // Horizontal margins from dimen h keep the full-width panel off the screen edges.
    layoutParams.leftMargin = (int) this.context.getResources().getDimension(R.dimen.h);

    layoutParams.rightMargin = (int) this.context.getResources().getDimension(R.dimen.h);

    setContentView(contentView, layoutParams);

    leftButton = (TextView) findViewById(R.id.ab);
    leftButton.setOnClickListener(this);
    rightButton = (TextView) findViewById(R.id.ae);
    rightButton.setOnClickListener(this);
    // Both buttons are made visible because layout x is shared with PromptDialog, which hides the
    // left one.
    findViewById(R.id.ab).setVisibility(View.VISIBLE);
    findViewById(R.id.ae).setVisibility(View.VISIBLE);

  }

  /**
   * Title and message views are looked up on each call, so these setters work before or after
   * show.
   */
  public final void setTitleText(String text) {
    ((TextView) contentView.findViewById(R.id.jl)).setText(text);
  }

  public final void setMessageText(String text) {
    ((TextView) contentView.findViewById(R.id.iw)).setText(text);
  }

  public final void setLeftButtonText(String text) {
    leftButton.setText(text);
  }
  public final void setRightButtonText(String text){
    rightButton.setText(text);
  }

  @Override
  public final void onClick(View v) {
    // listener must be non-null by the time a button is tapped.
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
  }
}
