package com.ai.vshare.listener;

/**
 * A page that carries the selection bar at its bottom.
 */
public interface BottomBarProvider {
}
