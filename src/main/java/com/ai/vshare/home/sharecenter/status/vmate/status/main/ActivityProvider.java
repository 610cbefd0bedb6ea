package com.ai.vshare.home.sharecenter.status.vmate.status.main;

import android.app.Activity;

/**
 * Gives a presenter the activity it works for.
 */
public interface ActivityProvider {
    /**
     * May return null, and the presenter then ignores the tap.
     */
    Activity getActivity();
}
