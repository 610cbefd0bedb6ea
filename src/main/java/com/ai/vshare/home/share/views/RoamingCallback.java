/*
 * Drives a follow-up overlay whose only acting button goes through canDismiss, and the roaming
 * flag fixed at construction picks what it does. With true, it opens data-roaming settings under
 * request code 11. With false, it dismisses the overlay and opens the hotspot screen, passing
 * hotspot as usePreAnim.
 */
package com.ai.vshare.home.share.views;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.ai.vshare.dialog.OverlayTips;

final class RoamingCallback implements OverlayTips.OverlayCallback {
    final boolean roaming;
    final ShareHomeFragment fragment;
    final boolean hotspot;

    RoamingCallback(ShareHomeFragment fragment, boolean roaming
            , boolean hotspot) {
        this.fragment = fragment;
        this.roaming = roaming;
        this.hotspot = hotspot;
    }

    public void onViewReady(View view) {
    }

    public void onConfirm() {
    }

    public boolean canDismiss() {
        if (roaming) {
            Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
            fragment.getActivity().startActivityForResult(intent, 11);
        } else {
            OverlayTips.dismiss();
            fragment.showHotspotFragment(hotspot);
        }
        return true;
    }
}
