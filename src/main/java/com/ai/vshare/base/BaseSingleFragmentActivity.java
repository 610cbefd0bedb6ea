/*
 * Hosts one fragment from createFragment in container ca, adding it in onPostCreate, which runs
 * after onCreate has finished.
 */
package com.ai.vshare.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.ai.vshare.R;

/**
 * base single fragment activity
 */

public abstract class BaseSingleFragmentActivity extends BaseStatActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Adds the fragment only on a fresh start, or when saved state holds no fragment state
        // under the support library's key; otherwise the restored fragment is kept and no
        // duplicate is added.
        if (savedInstanceState == null || savedInstanceState.getParcelable("android:support:fragments") == null) {
            // createFragment is called twice: a null result here skips the add, and the second
            // call supplies the instance that is actually added.
            if (createFragment() == null) {
                return;
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Looks up the default tag, not getFragmentTag, so a fragment under a custom tag is
            // not removed here.
            Fragment oldFragment = fm.findFragmentByTag("default_fragment");
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }
            transaction.add(R.id.ca, createFragment(), getFragmentTag()).commit();
        }
    }

    protected String getFragmentTag() {
        return "default_fragment";
    }

    protected abstract BaseFragment createFragment();
}
