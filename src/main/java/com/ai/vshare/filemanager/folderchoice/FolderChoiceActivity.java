/*
 * A folder-picking screen built on the file manager screen, reusing its list, bottom bar and back
 * handling. onInit swaps in cancel and choose-folder labels, keeps the bottom bar out of edit
 * state, and hides search. resetState and updateBottomBar keep the bottom bar visible. Both bottom
 * buttons close the screen and send the same two stats events, one for the action and one naming
 * the current folder.
 */
package com.ai.vshare.filemanager.folderchoice;

import android.os.Bundle;
import android.view.View;

import com.ai.vshare.R;
import com.ai.vshare.dialog.OverlayTips;
import com.ai.vshare.filemanager.FileManagerActivity;
import com.ai.vshare.listener.BottomViewListener;
import com.ai.vshare.util.AppConfig;
import com.dorrorex.stats.WaLog;

/**
 * 文件夹选择。
 * 把{@link FileManagerActivity}做了修改。
 */
public class FolderChoiceActivity extends FileManagerActivity {
    @Override
    public final void onInit(Bundle bundle) {
        super.onInit(bundle);
        this.bottomView.setLeftTextView(getString(R.string.files_cancel));
        this.bottomView.setRightTextView(getString(R.string.files_choose_folder));
        // The bar is put in a state with no edit mode, so selecting items never replaces these two
        // buttons.
        this.bottomView.setWithoutEditState(true);
        this.bottomView.setLeftTextShowAlaways(true);
        // The selection and cancel callbacks are left empty; only the left and right buttons act
        // here.
        this.bottomView.setBottomViewListener(new BottomViewListener() {
            @Override
            public final void onSelectedClick() {
            }

            @Override
            public final void onCancel() {
            }

            @Override
            public final void onRightClick() {
                FolderChoiceActivity.this.finish();
                // The page value comes from the list fragment, so the event records the folder
                // page that was open when the screen closed.
                new WaLog.Builder().putExtra("ac", "2").putExtra("page", listFragment.getStatPage()).putExtra("act", "20").send();
                new WaLog.Builder().putExtra("page", listFragment.getStatPage()).putExtra("folder", listFragment.getPageName()).send();
            }

            @Override
            public final void onLeftClick() {
                FolderChoiceActivity.this.finish();
                new WaLog.Builder().putExtra("ac", "2").putExtra("page", listFragment.getStatPage()).putExtra("act", "20").send();
                new WaLog.Builder().putExtra("page", listFragment.getStatPage()).putExtra("folder", listFragment.getPageName()).send();
            }
        });
        // The folder picker offers no search.
        this.searchButton.setVisibility(View.GONE);
    }

    @Override
    public final void resetState() {
        this.bottomView.setVisibility(View.VISIBLE);
        // Mode goes back to 0 and the bar is shown whenever the state resets, so no selection mode
        // hides it.
        this.mode = 0;
    }

    @Override
    public final void updateBottomBar() {
        showBottomBar();
    }

    @Override
    public void onBackPressed() {
        if (OverlayTips.isShowing) {
            OverlayTips.dismiss();
            return;
        }
        // A back handler gets the first chance at back; the rest runs only when there is none or
        // it declines.
        if (this.backHandler == null || !this.backHandler.handleBackPressed()) {
            // Only when mode is 1 and multi-select is off does back return to mode 0 instead of
            // leaving the screen.
            if (this.mode != 1 || AppConfig.multiSelect) {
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
