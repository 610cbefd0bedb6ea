/*
 * Holds the HomeActivity that attachBaseContext passes in when it sets the share config callback.
 */
package com.ai.vshare.home;

import com.config.ConfigCallback;

final class HomeConfigCallback implements ConfigCallback {
    final HomeActivity activity;

    HomeConfigCallback(HomeActivity activity) {
        this.activity = activity;
    }
}
