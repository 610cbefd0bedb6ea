/*
 * Static holder for one Android Context that other code reads and sets.
 */
package com.dorrorex.util;

import android.content.Context;

/**
 * 保存 Context
 */
public final class AppContextHolder{

    public static Context context;
}
