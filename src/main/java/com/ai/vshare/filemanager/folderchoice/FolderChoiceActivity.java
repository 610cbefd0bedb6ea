package com.ai.vshare.filemanager.folderchoice;

import android.os.Bundle;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.dialog.PermissionDialogs;
import com.ai.vshare.filemanager.FileManagerActivity;
import com.ai.vshare.listener.BottomViewListener;
import com.dorrorex.config.AppConfig;
import com.dorrorex.stats.StatsHelper;

/**
 * 文件夹选择。
 * 把{@link FileManagerActivity}做了修改。
 */
public class FolderChoiceActivity extends FileManagerActivity {
    /**
     * Folder-picker variant of the file manager: the bottom bar is always shown, has no edit
     * state, and both buttons close the screen.
     */
    @Override
    protected final void initViews(Bundle bundle) {
        super.initViews(bundle);
        this.bottomView.setLeftTextView(getString(R.string.ab));
        this.bottomView.setRightTextView(getString(R.string.fn));
        this.bottomView.setWithoutEditState(true);
        this.bottomView.setLeftTextShowAlaways(true);
        this.bottomView.setBottomViewListener(new BottomViewListener() {
            @Override
            public final void onShow() {
            }

            @Override
            public final void onHide() {
            }

            @Override
            public final void onConfirm() {
                FolderChoiceActivity.this.finish();
                StatsHelper.statEvent("2", listFragment.getStatsPage(), "20");
                StatsHelper.statFolder(listFragment.getStatsPage(), listFragment.getStatsSource());
            }

            @Override
            public final void onCancel() {
                FolderChoiceActivity.this.finish();
                StatsHelper.statEvent("2", listFragment.getStatsPage(), "20");
                StatsHelper.statFolder(listFragment.getStatsPage(), listFragment.getStatsSource());
            }
        });
        // 8 is View.GONE; the folder picker offers no search.
        this.searchButton.setVisibility(8);
    }

    @Override
    protected final void resetState() {
        this.bottomView.setVisibility(View.VISIBLE);
        this.mode = 0;
    }

    @Override
    public final void updateBottomBar() {
        showBottomBar();
    }

    @Override
    public void onBackPressed() {
        if (PermissionDialogs.isShowing) {
            PermissionDialogs.dismiss();
            return;
        }
        if (this.backHandler == null || !this.backHandler.handleBackPressed()) {
            if (this.mode != 1 || AppConfig.getInstance().lockEditMode) {
                super.onBackPressed();
            } else {
                setMode(0);
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
