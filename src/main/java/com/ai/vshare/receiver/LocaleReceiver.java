package com.ai.vshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ai.vshare.util.AppConfig;
import com.ai.vshare.util.LocaleHelper;

/**
 * A change of the system language resets the resources' locale: the language chosen in the app
 * is applied again.
 */
public final class LocaleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Acts only on this action with a non-empty AppConfig.appLanguage. A null action fails the
        // equals check.
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()) && !"".equals(AppConfig.appLanguage)) {
            LocaleHelper.applyLocale(context.getApplicationContext(), AppConfig.appLanguage);
        }
    }
}
