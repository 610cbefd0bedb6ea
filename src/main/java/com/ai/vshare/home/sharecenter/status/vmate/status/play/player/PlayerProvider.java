package com.ai.vshare.home.sharecenter.status.vmate.status.play.player;

import android.content.Context;

import com.uc.muse.player.MusePlayer;

import java.lang.ref.WeakReference;

/**
 * Keeps one player for every player screen, made on the application context.
 */
public final class PlayerProvider {
    public WeakReference<Context> contextRef;
    /** The player made so far, if any. */
    public Object player;

    public MusePlayer getPlayer() {
        // A player is made on first use, and again whenever player holds anything other than a
        // MusePlayer.
        if (!(player instanceof MusePlayer)) {
            player = new MusePlayer(contextRef.get());
        }
        return (MusePlayer) player;
    }
}
