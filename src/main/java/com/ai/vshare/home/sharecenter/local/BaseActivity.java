package com.ai.vshare.home.sharecenter.local;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

/**
 * Base of the share-center, file-browser and status screens. Subclasses build their page in
 * onInit, stop it in onPageStop and free it in onRelease.
 */
public abstract class BaseActivity extends FragmentActivity {
    /** False: the page opens and closes without the window animation. */
    protected boolean transitionEnabled = true;
    /** Set when the page was left for the next one; the page then closes on its next resume. */
    protected boolean finishOnResume;
    /** Set by a subclass when it started the next page itself. */
    protected boolean startedNextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the default style the page draws under a translucent status bar.
        if (!isDefaultStyleEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Runs after the window flag is set. A subclass may clear transitionEnabled here, since
        // the check comes after.
        onInit(savedInstanceState);
        if (!transitionEnabled) {
            overridePendingTransition(0, 0);
        }
    }

    protected void onInit(Bundle savedInstanceState) {
    }

    protected boolean isDefaultStyleEnabled() {
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startedNextPage) {
            // Only a page that started the next one itself closes on its next resume.
            finishOnResume = true;
        }
        onPageStop();
    }

    protected void onPageStop() {
    }

    @Override
    protected void onDestroy() {
        // Subclasses free their page before the activity's own teardown.
        onRelease();
        super.onDestroy();
    }

    protected void onRelease() {
    }

    @Override
    public void finish() {
        super.finish();
        // The override has to follow super.finish() to replace the closing animation.
        if (!transitionEnabled) {
            overridePendingTransition(0, 0);
        }
    }
}
