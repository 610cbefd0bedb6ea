/*
 * Horizontal breadcrumb bar for a folder path. A fixed root crumb sits on the left, followed by a
 * horizontally scrolling row of crumbs. Call setRoot first to give the root crumb its path and
 * label and to set the root prefix. showPath then asks PathUtil for a path-to-label map, rebuilds
 * the scrolling row from it, marks the last crumb selected, and scrolls to the right end. Clicking
 * any crumb, root included, reports that crumb's path through PathClickListener unless the widget
 * was disabled with its own setEnabled.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.ai.vshare.R;
import com.dorrorex.util.PathUtil;
import com.dorrorex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CrumbPathWidget extends LinearLayout implements View.OnClickListener {
    /**
     * Checked by onClick only; it does not go through View's enabled state.
     */
    private boolean enabledState = true;
    // 根目录
    private String rootPath = "";

    private String currentPath;

    private HorizontalScrollView scrollView;

    private LinearLayout crumbContainer;

    public CrumbPathWidget(Context context) {
        super(context);
        initViews();
    }

    public CrumbPathWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void showPath(String fullPath, boolean showRoot) {
        // Blank paths are ignored, and so is a repeat of the shown path with case ignored, so
        // "/Sdcard" after "/sdcard" keeps the existing crumbs.
        if (StringUtils.isBlank(fullPath) || fullPath.equalsIgnoreCase(currentPath)) {
            return;
        }

        currentPath = fullPath;
        // Each entry's key becomes a crumb path and its value becomes the label; crumbs are added
        // in the map's iteration order.
        HashMap<String, String> pathCrumbs = PathUtil.buildPathMap(
                getContext(), fullPath, rootPath, showRoot);

        crumbContainer.removeAllViews();

        Crumb lastCrumb = null;
        // With no crumbs, only the root crumb is deselected and the scroll row stays empty.
        if (pathCrumbs.size() == 0) {
            rootCrumb.setActived(false);
        } else {
            for (Map.Entry<String, String> stringEntry : pathCrumbs.entrySet()) {
                lastCrumb = new Crumb(getContext());
                lastCrumb.setPath(stringEntry.getKey());
                lastCrumb.setDisplay(stringEntry.getValue());
                lastCrumb.setOnClickListener(this);
                lastCrumb.setActived(false);
                crumbContainer.addView(lastCrumb);
            }

            rootCrumb.setActived(false);
            // lastCrumb is non-null here because the map had at least one entry.
            lastCrumb.setActived(true);
        }
        // The scroll is posted with a 100ms delay so the new crumbs have been laid out before it,
        // which keeps the last crumb in view.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * path is the root crumb's click path and display its label; rootPath is the separate prefix
     * used when building crumbs in showPath.
     */
    public final void setRoot(String path, String display, String rootPath) {
        rootCrumb.setPath(path);
        rootCrumb.setDisplay(display);
        this.rootPath = rootPath;
    }

    private Crumb rootCrumb;

    private void initViews() {
        setOrientation(HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rootCrumb = new Crumb(getContext());
        rootCrumb.setOnClickListener(this);
        // The root crumb is added outside the scroll view, so it stays visible while the path
        // crumbs scroll.
        addView(rootCrumb);

        scrollView = new HorizontalScrollView(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        crumbContainer = new LinearLayout(getContext());
        crumbContainer.setOrientation(HORIZONTAL);
        scrollView.addView(crumbContainer);
        addView(scrollView);
    }

    public static interface PathClickListener {
        public void onPathClick(String path);
    }

    private PathClickListener pathClickListener;

    /**
     * Replaces View.setEnabled without calling super, so the views stay interactive and only path
     * clicks are suppressed.
     */
    public void setEnabled(boolean enabled) {
        this.enabledState = enabled;
    }

    public boolean isEnabled() {
        return this.enabledState;
    }

    @Override
    public void onClick(View v) {
        if (!enabledState) {
            return;
        }

        if (pathClickListener != null) {
            // Only Crumb views are wired to this listener, and their stored path is passed on,
            // which may be null for a root crumb before setRoot.
            if (v instanceof Crumb) {
                pathClickListener.onPathClick(((Crumb) v).getPath());
            }
        }
    }

    public void setOnPathClickListener(PathClickListener listener) {
        this.pathClickListener = listener;
    }

    public void setRootPathName(String displayName) {
        rootCrumb.setDisplay(displayName);
    }

    public final class Crumb extends LinearLayout {
        private PathTextView label;
        private String path;

        public Crumb(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setClipChildren(false);
            label = new PathTextView(getContext());
            label.setMaxLines(1);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.au));
            int height = (int) getResources().getDimension(R.dimen.r);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
            int padding = (int) getResources().getDimension(R.dimen.ag);
            label.setPadding(padding, 0, padding, 0);
            addView(label, params);
        }

        public final void setDisplay(String text) {
            label.setText(text);
            // The label's footer is turned off when the label text has the same content as
            // rootPath and on otherwise.
            label.setFooterEnable(!StringUtils.sameContent(rootPath, text));
        }

        public final String getPath() {
            return path;
        }

        public final void setPath(String path) {
            this.path = path;
        }

        /**
         * Selection is applied to the inner label, not to the crumb layout.
         */
        public final void setActived(boolean selected) {
            label.setSelected(selected);
        }
    }
}
