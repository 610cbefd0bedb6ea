/*
 * Reads the path extra once in onInit and caches the file's name, parent, formatted size,
 * formatted date and child count in fields. It then pushes those fields into the layout's
 * TextViews. It wires three click handlers: back, a copy-path button, and a share button that
 * hands a TransportFileBean to ShareUtils and finishes. Directories and /data/app paths swap the
 * size row to a child count and hide sharing. The rest of onInit applies ThemeManager colors,
 * drawables and paddings to rows, labels, icons and buttons through the private helpers.
 */
package com.ai.vshare.home.sharecenter.local;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.util.ShareUtils;
import com.ai.vshare.util.FormatUtils;
import com.ai.vshare.util.UiHelper;
import com.dorrorex.model.TransportFileBean;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.FileUtils;

import java.io.File;

/**
 * Detail screen for one file or directory, whose absolute path is read from the "KEY_FILE_PATH"
 * extra. Name, parent path, size and time are shown as read once in onInit and are not refreshed.
 */
public class FileDetailsActivity extends BaseActivity {
    /**
     * Its click handler copies filePath to the clipboard and shows a toast; its look comes from
     * styleButton.
     */
    private Button openButton;

    private Button shareButton;
    private TextView nameView;
    private TextView backButton;

    /**
     * Parent directory of the file
     */
    String parentPath;
    private String filePath;
    /**
     * Name of the file
     */
    String fileName;
    private String fileSize;
    private String modifiedTime;

    /**
     * These stay false and 0 unless the path exists and is a directory, and both decide the
     * size-row switch further down.
     */
    private boolean isDirectory;
    private int childCount;
    private TextView sizeView;
    private TextView timeView;
    private TextView pathView;

    @Override
    protected final void onInit(final Bundle savedInstanceState) {
        super.onInit(savedInstanceState);
        setContentView(R.layout.cv);

        backButton = (TextView) findViewById(R.id.dg);
        ShareUtils.applyBackStyle(backButton);
        backButton.setBackgroundDrawable(CommonUtils.createRippleDrawable());

        backButton.setText(AppContextHolder.context.getResources().getString(R.string.kh));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                onBackPressed();
            }
        });

        // A null, empty or nonexistent path leaves fileName, fileSize, parentPath and modifiedTime
        // null; TextView.setText treats null as empty, so those rows show blank.
        this.filePath = getIntent().getStringExtra("KEY_FILE_PATH");
        if (!TextUtils.isEmpty(this.filePath)) {
            File file = new File(this.filePath);
            if (file.exists()) {
                if (file.isDirectory()) {
                    this.isDirectory = true;
                    // File.list() returns null when the directory cannot be read; childCount
                    // then stays 0.
                    String[] children = file.list();
                    this.childCount = children != null ? children.length : 0;
                }

                this.fileName = file.getName();
                // For a directory the length is still computed, but it is never shown, because the
                // size row then displays childCount.
                this.fileSize = FileUtils.formatSize(file.length());
                // getParent returns null for a path with no parent, such as "/", which leaves the
                // path row blank.
                this.parentPath = file.getParent();
                this.modifiedTime = FormatUtils.formatDate(file.lastModified());
            }
        }

        nameView = (TextView) findViewById(R.id.s7);
        openButton = (Button) findViewById(R.id.b3);
        nameView.setText(fileName);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // Copies the file's full path to the clipboard.
                ShareUtils.copyText(FileDetailsActivity.this, FileDetailsActivity.this.filePath);
                UiHelper.showToast(AppContextHolder.context, AppContextHolder.context.getResources().getString(R.string.lp));
            }
        });

        pathView = (TextView) findViewById(R.id.s5);
        pathView.setText(parentPath);
        shareButton = (Button) findViewById(R.id.b4);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                // The share entry is built from the fields read in onInit, so it reflects the file
                // as it was when the screen opened; finish then closes this screen once ShareUtils
                // has the entry.
                TransportFileBean fileEntry = new TransportFileBean();
                fileEntry.fileName = fileName;
                fileEntry.filePath = filePath;
                fileEntry.fileType = 4;
                ShareUtils.shareFile(fileEntry, FileDetailsActivity.this);
                finish();
            }
        });

        sizeView = (TextView) findViewById(R.id.s8);
        timeView = (TextView) findViewById(R.id.s6);
        // Directories and paths under "/data/app" show a count in place of a size and hide
        // sharing. For a non-directory under "/data/app", childCount is still 0, so "0" is shown.
        if (isDirectory || (this.filePath != null && this.filePath.startsWith("/data/app"))) {
            ((TextView) findViewById(R.id.eq)).setText(R.string.kl);
            // String concatenation turns the count into text, so a directory with 12 entries shows
            // "12".
            sizeView.setText(childCount + "");
            this.shareButton.setVisibility(View.GONE);

            ((RelativeLayout.LayoutParams) findViewById(R.id.hg).getLayoutParams())
                    .addRule(RelativeLayout.BELOW, R.id.e9);
        } else {
            sizeView.setText(fileSize);
        }
        timeView.setText(modifiedTime);

        // Each color is looked up once: weakWordColor goes to the back button, labels, size and
        // time, and textColor to the name and path text and their icons.
        int weakWordColor = com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.cg);
        int textColor = com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.ci);
        findViewById(R.id.e8).setBackgroundColor(com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.c7));
        backButton.setTextColor(weakWordColor);
        applyColor(R.id.hd, (com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.c9)));
        findViewById(R.id.dh).setBackgroundColor(com.ai.vshare.theme.skin.ThemeManager.getInstance().getColor(R.color.c1));

        // 文件名item背景
        applyLayoutStyle(R.id.el);
        applyTextColor(R.id.ek, weakWordColor);
        applyColor(R.id.hf, textColor);
        nameView.setTextColor(textColor);
        // 打开按钮
        FileDetailsActivity.styleButton(openButton);

        // 文件目录 Item包
        applyLayoutStyle(R.id.e_);
        applyTextColor(R.id.e9, weakWordColor);
        applyColor(R.id.hg, textColor);
        pathView.setTextColor(textColor);
        // 分享按钮
        FileDetailsActivity.styleButton(shareButton);

        // 文件大小Item
        applyLayoutStyle(R.id.er);
        // 文件大小 label
        applyTextColor(R.id.eq, weakWordColor);
        sizeView.setTextColor(weakWordColor);

        applyTextColor(R.id.ee, weakWordColor);
        timeView.setTextColor(weakWordColor);


    }

    /**
     * The id must belong to a TextView, or the cast throws ClassCastException.
     */
    private void applyTextColor(final int textViewId, final int color) {
        ((TextView) findViewById(textViewId)).setTextColor(color);
    }

    /** Tints a row's icon. */
    private void applyColor(final int iconId, final int color) {
        ((ImageView) findViewById(iconId)).setColorFilter(color);
    }

    /**
     * Gives a row the themed item background and 10dp top and bottom padding with zero left and
     * right, replacing any padding set in the layout.
     */
    private void applyLayoutStyle(final int layoutId) {
        Drawable fileDetailItemBg = com.ai.vshare.theme.skin.ThemeManager.getInstance().getDrawable(R.drawable.c0);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(layoutId);
        relativeLayout.setBackgroundDrawable(fileDetailItemBg);
        int normalPadding = CommonUtils.dpToPx(10.0f);
        relativeLayout.setPadding(0, normalPadding, 0, normalPadding);
    }

    /**
     * Needs no activity state; sets the themed button background and about 13.33dp of left and
     * right padding, with none above or below.
     */
    private static void styleButton(final Button button) {
        button.setBackgroundDrawable(
                com.ai.vshare.theme.skin.ThemeManager.getInstance().getDrawable(R.drawable.files_button));
        final int padding = CommonUtils.dpToPx(13.33f);
        button.setPadding(padding, 0, padding, 0);
    }

}
