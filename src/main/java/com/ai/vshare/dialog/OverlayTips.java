/*
 * Shows one confirmation overlay at a time by inflating a shared layout and adding it to the
 * activity's content view rather than opening a window-based dialog. All state is static: the
 * view, its parent, the showing flag, the type of the current overlay and the toggle state read
 * through isChecked. Each show method returns at once while an overlay is up, otherwise fills in
 * the texts and ends in fillAndShow. fillAndShow wires both buttons and attaches the view. dismiss
 * detaches it and resets the flags.
 */
package com.ai.vshare.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.widget.SelectView;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 各种提示对话框封装
 */
public final class OverlayTips {

    /**
     * Caller hooks. onConfirm runs when the left button is clicked. canDismiss can stop the right
     * button from closing the overlay. onViewReady receives the attached overlay, but only the
     * three-argument showByType calls it.
     */
    public interface OverlayCallback {
        void onViewReady(View overlay);
        boolean canDismiss();
        void onConfirm();
    }

    /**
     * The overlay currently attached and the content view holding it. dismiss sets both back to
     * null.
     */
    private static View overlayView;
    private static ViewGroup container;

    /**
     * Set in fillAndShow and cleared in dismiss. Every show method checks it, so a request made
     * while an overlay is up is dropped rather than queued.
     */
    public static boolean isShowing = false;
    public static int getType() {
        return type;
    }

    /**
     * Package-visible so ToggleSelectListener can write it. It mirrors the toggle row's selection
     * and is cleared on every dismiss.
     */
    static boolean checked = false;
    /**
     * Type of the last overlay shown: the showByType argument, or 9 from showReminder and 13 from
     * showMessage. dismiss leaves it unchanged.
     */
    private static int type = 0;

    public static boolean isChecked() {
        return checked;
    }

    public static void dismiss() {
        // Does nothing when nothing is attached, so a second call is harmless. type is not reset
        // here.
        if (overlayView != null && container != null) {
            container.removeView(overlayView);
            container = null;
            overlayView = null;
            isShowing = false;
            checked = false;
        }
    }

    /**
     * Needs overlayView and container set by the caller. A null left label hides the left button;
     * the right label is used as given.
     */
    private static void fillAndShow(String title, String content, String left, String right, final OverlayCallback callback) {
        ((TextView) overlayView.findViewById(R.id.ix)).setText(title);

        TextView contentView = (TextView) overlayView.findViewById(R.id.iw);
        contentView.setText(content);
        contentView.setGravity(Gravity.LEFT);

        TextView leftView = (TextView) overlayView.findViewById(R.id.ab);
        if (left == null) {
            leftView.setVisibility(View.GONE);
        } else {
            leftView.setText(left);
        }

        ((TextView) overlayView.findViewById(R.id.ae)).setText(right);
        // The left button dismisses before calling onConfirm, but keeps checked for onConfirm and
        // resets it to false afterwards.
        overlayView.findViewById(R.id.ab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean wasChecked = checked;
                // Because dismiss has already cleared isShowing, onConfirm may open a new overlay.
                dismiss();
                checked = wasChecked;
                if (callback != null) {
                    callback.onConfirm();
                }
                checked = false;
            }
        });
        overlayView.findViewById(R.id.ae).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback the right button always closes the overlay. Otherwise the
                // overlay stays up when canDismiss returns false, and no other callback method
                // runs here.
                if (callback == null || callback.canDismiss()) {
                    dismiss();
                }
            }
        });

        // The view is attached last, after every label and listener is set.
        isShowing = true;
        container.addView(overlayView);
    }

    /* ================= 提醒 ================= */
    public static void showReminder(final Activity activity, String msg, String source, final OverlayCallback callback) {
        // Unlike the three-argument showByType, this path never calls onViewReady.
        if (isShowing) return;

        // The content root lies inside the activity's own window, so the overlay is drawn above
        // the activity layout.
        container = (ViewGroup) activity.findViewById(android.R.id.content);
        overlayView = activity.getLayoutInflater().inflate(R.layout.ao, null, false);
        type = 9;

        String title = activity.getResources().getString(R.string.ic);
        String cancelText = activity.getResources().getString(R.string.al);
        String sendText = activity.getResources().getString(R.string.b5);

        LinearLayout layout = (LinearLayout) overlayView.findViewById(R.id.i8);
        LinkedTaskManager taskManager = LinkedTaskManager.getInstance();
        layout.setVisibility(View.GONE);

        TextView cancelView = (TextView) overlayView.findViewById(R.id.ab);
        cancelView.setVisibility(View.VISIBLE);

        // 查找该来源下状态为 2 的发送或接收任务
        boolean isRequesId = false;
        // Chooses the message format. If source equals the utdid of any send or receive task in
        // state 2, the first format is used, otherwise the second. A null source always gets the
        // second. The search stops at the first match.
        if(source != null) {
            List allTasks = new ArrayList();
            allTasks.addAll(taskManager.getSortedSendTasks());
            allTasks.addAll(taskManager.getSortedReceiveTasks());
            for (Iterator iterator = allTasks.iterator(); iterator.hasNext(); ) {
                TransportTask task = (TransportTask) iterator.next();
                if (source.equals(task.utdid) && task.state == 2) {
                    isRequesId = true;
                    break;
                }
            }
        }
        String format = isRequesId ? activity.getResources().getString(R.string.hy) : activity.getResources().getString(R.string.i7);
        String content = String.format(format, msg);

        LinearLayout toggleLayout = (LinearLayout) overlayView.findViewById(R.id.i8);
        // This is the same row hidden a few lines above. It is shown again before fillAndShow
        // runs, so the reminder always has a toggle.
        toggleLayout.setVisibility(View.VISIBLE);

        TextView toggleLabel = (TextView) toggleLayout.findViewById(R.id.h_);
        toggleLabel.setText(activity.getResources().getString(R.string.b2));
        toggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectView selectView = (SelectView) view.findViewById(R.id.h9);
                if (!selectView.isSelected()) {
                    selectView.setImageDrawable(activity.getResources().getDrawable(R.drawable.bb));
                } else {
                    selectView.setImageDrawable(null);
                }
                // The new state is taken before setSelectState, so checked becomes the opposite of
                // the old selection. This listener behaves like ToggleSelectListener.
                checked = !selectView.isSelected();
                selectView.setSelectState(checked);
            }
        });

        fillAndShow(title, content, cancelText, sendText, callback);
    }

    /* ================= 消息显示 ================= */
    public static void showMessage(Activity activity, String msg, OverlayCallback callback) {
        if (isShowing) return;

        container = (ViewGroup) activity.findViewById(android.R.id.content);
        overlayView = activity.getLayoutInflater().inflate(R.layout.ao, null, false);
        type = 13;

        String btnText = activity.getResources().getString(R.string.cl);
        String title = "";

        TextView btn = (TextView) overlayView.findViewById(R.id.ab);
        // The left button is hidden and fillAndShow gets a null label, leaving only the right
        // button under an empty title.
        btn.setVisibility(View.GONE);

        fillAndShow(title, msg, null, btnText, callback);
    }

    /** showByType with the content replaced by an HTML message. */
    public static void showByType(int type, Activity activity, final OverlayCallback callback, String message) {
        // Without this check, the inner call's silent return would leave overlayView pointing at
        // the overlay already shown, and its content would be overwritten. The Html text replaces
        // whatever content the type chose.
        if (isShowing) return;
        showByType(type, activity, callback);
        ((TextView) overlayView.findViewById(R.id.iw)).setText(android.text.Html.fromHtml(message));
    }

    /* ================= 类型化弹窗 ================= */
    public static void showByType(int type, Activity activity, final OverlayCallback callback) {
        if (isShowing) return;

        container = (ViewGroup) activity.findViewById(android.R.id.content);
        overlayView = activity.getLayoutInflater().inflate(R.layout.ao, null, false);
        // The parameter shadows the field, so the class name is needed to store it.
        OverlayTips.type = type;

        // Defaults for any case that doesn't override them. A type with no case, such as 6 or 15,
        // keeps these labels and gets empty content.
        String title = activity.getResources().getString(R.string.ic);
        String cancelText = activity.getResources().getString(R.string.al);
        String sendText = activity.getResources().getString(R.string.b5);

        LinearLayout layout = (LinearLayout) overlayView.findViewById(R.id.i8);
        layout.setVisibility(View.GONE);

        TextView cancelView = (TextView) overlayView.findViewById(R.id.ab);
        cancelView.setVisibility(View.VISIBLE);

        String content = "";

        switch (OverlayTips.type) {
            case 0: {
                title = activity.getResources().getString(R.string.b7);
                content = activity.getResources().getString(R.string.b6);
                break;
            }

            case 1: {
                content = activity.getResources().getString(R.string.eb);
                sendText = activity.getResources().getString(R.string.ec);
                // Types 1 and 12 hide the left button, so only the right one is shown.
                overlayView.findViewById(R.id.ab).setVisibility(View.GONE);
                break;
            }

            case 2: {
                content = activity.getResources().getString(R.string.fg);
                sendText = activity.getResources().getString(R.string.ff);
                break;
            }

            case 3: {
                title = activity.getResources().getString(R.string.et);
                content = activity.getResources().getString(R.string.eo);
                cancelText = activity.getResources().getString(R.string.em);
                sendText = activity.getResources().getString(R.string.en);
                // Types 3 and 8 both show the toggle row. Type 3 saves its state to settings
                // through RemindToggleListener; type 8 keeps it only in checked through
                // ToggleSelectListener.
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new RemindToggleListener(activity));
                break;
            }

            case 4: {
                content = activity.getResources().getString(R.string.e_);
                cancelText = activity.getResources().getString(R.string.ea);
                sendText = activity.getResources().getString(R.string.fe);
                break;
            }

            case 5: {
                title = activity.getResources().getString(R.string.eq);
                content = activity.getResources().getString(R.string.ep);
                cancelText = activity.getResources().getString(R.string.el);
                sendText = activity.getResources().getString(R.string.es);
                break;
            }

            case 7: {
                content = activity.getResources().getString(R.string.e9);
                sendText = activity.getResources().getString(R.string.ff);
                break;
            }

            case 8: {
                title = activity.getResources().getString(R.string.ci);
                content = activity.getResources().getString(R.string.dh);
                cancelText = activity.getResources().getString(R.string.al);
                sendText = activity.getResources().getString(R.string.b5);

                layout.setVisibility(View.VISIBLE);
                layout.setGravity(Gravity.LEFT);

                TextView toggleLabel = (TextView) layout.findViewById(R.id.h_);
                toggleLabel.setText(activity.getResources().getString(R.string.b2));

                layout.setOnClickListener(new ToggleSelectListener(activity));
                break;
            }

            case 10: {
                title = activity.getResources().getString(R.string.ic);
                break;
            }

            // 16: a PC asks to connect (its address comes as the message); 17: Wi-Fi is off before
            // a PC scan; 18: a removable volume needs write access before a junk clean; 19: the
            // recent-apps junk needs usage access.
            case 16: {
                title = activity.getResources().getString(R.string.pc_connect_title);
                cancelText = activity.getResources().getString(R.string.pc_connect_refuse);
                sendText = activity.getResources().getString(R.string.pc_connect_accept);
                break;
            }

            case 17: {
                title = activity.getResources().getString(R.string.pc_wifi_title);
                content = activity.getResources().getString(R.string.pc_wifi_content);
                sendText = activity.getResources().getString(R.string.pc_wifi_confirm);
                break;
            }

            case 18: {
                title = activity.getResources().getString(R.string.junk_sd_title);
                content = activity.getResources().getString(R.string.junk_sd_content);
                cancelText = activity.getResources().getString(R.string.junk_sd_grant);
                sendText = activity.getResources().getString(R.string.junk_sd_skip);
                break;
            }

            case 19: {
                title = activity.getResources().getString(R.string.junk_usage_title);
                content = activity.getResources().getString(R.string.junk_usage_content);
                sendText = activity.getResources().getString(R.string.junk_usage_confirm);
                break;
            }

            case 11: {
                title = activity.getResources().getString(R.string.ic);
                content = activity.getResources().getString(R.string.bn);
                cancelText = activity.getResources().getString(R.string.al);
                sendText = activity.getResources().getString(R.string.c5);
                break;
            }

            case 12: {
                title = activity.getResources().getString(R.string.ci);
                content = activity.getResources().getString(R.string.cj);
                overlayView.findViewById(R.id.ab).setVisibility(View.GONE);
                sendText = activity.getResources().getString(R.string.fe);
                break;
            }

            case 14: {
                title = activity.getResources().getString(R.string.ci);
                content = activity.getResources().getString(R.string.dh);
                cancelText = activity.getResources().getString(R.string.al);
                sendText = activity.getResources().getString(R.string.b5);
                break;
            }
        }

        fillAndShow(title, content, cancelText, sendText, callback);

        // Called after the overlay is attached, so the callback can look up and change its views.
        callback.onViewReady(overlayView);
    }
}
