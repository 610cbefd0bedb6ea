package com.ai.vshare.home;

import com.config.ConfigCallback;

final class HomeActivity$9 implements ConfigCallback {
    final HomeActivity activity;

    HomeActivity$9(HomeActivity activity) {
        this.activity = activity;
    }
}
