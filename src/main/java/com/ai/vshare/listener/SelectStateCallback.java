package com.ai.vshare.listener;

import com.ai.vshare.widget.UCShareTitleBar;

/**
 * A page whose title bar follows its select state.
 */
public interface SelectStateCallback {
    UCShareTitleBar getTitleBar();
}
