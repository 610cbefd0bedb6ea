/*
 * Handles the two buttons of the overlay shown before opening a hotspot on a mobile network, and
 * both branch on the "mobile_remind" preference. When that flag is set, either button replaces the
 * overlay with one driven by RoamingCallback, and only canDismiss passes roaming=true. When it is
 * not set, confirm opens the hotspot screen, while canDismiss opens data-roaming settings with
 * request code 11.
 */
package com.ai.vshare.home.share.views;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.ai.vshare.dialog.OverlayTips;
import com.dorrorex.database.SettingsPrefs;

final class MobileDataCallback implements OverlayTips.OverlayCallback {
    final ShareHomeFragment fragment;
    final boolean hotspot;

    MobileDataCallback(ShareHomeFragment fragment) {
        this.fragment = fragment;
        // Always false here, so every RoamingCallback built below and every showHotspotFragment
        // call from this class receive false.
        hotspot = false;
    }

    public void onViewReady(View view) {
    }

    public void onConfirm() {
        if (SettingsPrefs.getBoolean("mobile_remind")) {
            OverlayTips.dismiss();
            OverlayTips.showByType(12,
                    fragment.getActivity(), new RoamingCallback(fragment, false, hotspot));
        } else {
            OverlayTips.dismiss();
            fragment.showHotspotFragment(hotspot);
        }
    }

    public boolean canDismiss() {
        if (SettingsPrefs.getBoolean("mobile_remind")) {
            OverlayTips.dismiss();
            OverlayTips.showByType(12,
                    fragment.getActivity(), new RoamingCallback(fragment, true, hotspot));
            return false;
        } else {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            fragment.getActivity().startActivityForResult(intent, 11);
        }
        return true;
    }
}
