/*
 * A centered menu dialog, closed by a tap outside, whose rows are built in code. Each addOption
 * call appends a left-aligned text row and stores its OptionItem as the row's view tag, with a
 * thin divider before every row after the first. A click reads that tag back, passes the item to
 * the listener and dismisses the dialog. showAt can move the window to a vertical offset from the
 * top before showing it.
 */
package com.ai.vshare.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;

/**
 * Feature：通用选项对话框
 */
public final class OptionDialog extends Dialog implements View.OnClickListener {
    /**
     * Value behind one row. Only text is displayed; id and tag are not read here and just travel
     * back to the listener.
     */
    public static final class OptionItem {
        public int id;
        public String text;
        public Object tag;

        public OptionItem(int id, String text, Object tag) {
            this.id = id;
            this.text = text;
            this.tag = tag;
        }
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(OptionItem optionItem);
    }

    private Context context;
    private OnOptionSelectedListener listener;
    private LinearLayout container;

    public OptionDialog(Context context, OnOptionSelectedListener listener) {
        super(context, R.style.b);
        this.context = context;
        this.listener = listener;
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(true);
        this.container = new LinearLayout(this.context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.ac));
        // The vertical container gets a fixed width from a dimension resource and wrap-content
        // height, so the dialog grows by one row, plus its divider, per option.
        setContentView(this.container, new ViewGroup.LayoutParams((int) this.context.getResources().getDimension(R.dimen.w), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public final void addOption(OptionItem item) {
        // Dividers go only between rows. The first option finds zero children, so n options make
        // n-1 dividers and 2n-1 children.
        if (this.container.getChildCount() > 0) {
            View lineView = new View(this.context);
            lineView.setBackgroundColor(this.context.getResources().getColor(R.color.r));
            this.container.addView(lineView, LinearLayout.LayoutParams.MATCH_PARENT, (int) this.context.getResources().getDimension(R.dimen.x));
        }

        TextView textView = new TextView(this.context);
        textView.setTextColor(this.context.getResources().getColor(R.color.k));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimension(R.dimen.aw));
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        textView.setText(item.text);
        textView.setTag(item);
        textView.setOnClickListener(this);
        textView.setPadding((int) this.context.getResources().getDimension(R.dimen.af), 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) this.context.getResources().getDimension(R.dimen.w),
                (int) this.context.getResources().getDimension(R.dimen.v));
        this.container.addView(textView, params);
    }

    @Override
    public final void onClick(View v) {
        // A click from a view not tagged with an OptionItem is ignored, and with no listener the
        // dialog stays open. The listener runs before dismiss.
        if (this.listener != null && (v.getTag() instanceof OptionItem)) {
            this.listener.onOptionSelected((OptionItem) v.getTag());
            dismiss();
        }
    }

    /**
     * i is the window's y offset in pixels. Switching gravity to TOP measures it down from the top
     * edge instead of from the centered placement set in the constructor.
     */
    public final void showAt(int i) {
        Window window = getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.y = i;
        window.setGravity(Gravity.TOP);
        window.setAttributes(layoutParams);
        show();
    }
}
