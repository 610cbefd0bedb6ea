package com.ai.vshare.base;

import android.os.Bundle;
import android.support.v4.a.g;
import android.support.v4.a.l;
import android.support.v4.a.r;
import android.view.View;

import com.ai.vshare.R;

/**
 * base single fragment activity
 */

public abstract class BaseSingleFragmentActivity extends BaseStatActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A fragment is added only on a fresh start or when no saved fragment state exists.
        // Otherwise the restored fragment is kept.
        if (savedInstanceState == null || savedInstanceState.getParcelable("android:support:fragments") == null) {
            if (createFragment() == null) {
                return;
            }
            l fm = c();
            r transaction = fm.a();
            // Any earlier fragment under the default tag is passed to the transaction first. The
            // lookup always uses "default_fragment", even when getFragmentTag is overridden.
            g oldFragment = fm.a("default_fragment");
            if (oldFragment != null) {
                transaction.a(oldFragment);
            }
            transaction.a(R.id.ca, createFragment(), getFragmentTag()).b();
        }
    }

    /**
     * Override this to register the fragment under another tag.
     */
    public String getFragmentTag() {
        return "default_fragment";
    }

    public abstract BaseFragment createFragment();
}
