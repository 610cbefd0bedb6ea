/*
 * Forwards whatever launched it on to HomeActivity and then closes, so the incoming action and
 * extras are handled by the home screen. A first launch and a later intent delivered to a running
 * instance both go through forwardToHome.
 */
package com.ai.vshare.home;

import android.content.Intent;
import android.os.Bundle;

import com.ai.vshare.base.BaseStatActivity;

public class OuterShareActivity extends BaseStatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forwardToHome(getIntent());
    }

    /**
     * Builds an explicit intent that keeps only the action and extras of the incoming one; its
     * data, type and categories are not carried over.
     */
    private void forwardToHome(Intent intent) {
        Intent newIntent = new Intent();
        newIntent.setAction(intent.getAction());
        if (intent.getExtras() != null) {
            newIntent.putExtras(intent.getExtras());
        }
        newIntent.setClass(this, HomeActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
        // Finishing right away means this screen leaves no entry of its own on the back stack.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        forwardToHome(intent);
    }

    @Override
    protected final String getPageName() {
        return "outs";
    }

    @Override
    protected final String getPageCategory() {
        return "outs";
    }
}
