/*
 * Pull-to-refresh listener that asks the controller's data loader to refresh with a
 * RefreshCallback. While refreshing is already true, further pulls start no new request.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.play;

import com.d.a.d_2;

final class RefreshListener implements d_2.b_2 {
    final StatusVideoPalyer owner;

    RefreshListener(StatusVideoPalyer palyer) {
        owner = palyer;
    }

    @Override
    public final void a() {
        PlayController ctrl = owner.controller;
        if (!ctrl.refreshing) {
            ctrl.refreshing = true;
            ctrl.dataLoader.refresh(new RefreshCallback(ctrl));
        }
    }
}
