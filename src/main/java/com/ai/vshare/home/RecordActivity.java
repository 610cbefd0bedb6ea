/*
 * Shows a tabbed record screen: a ViewPager whose pages are RecordListFragment instances, with a
 * SlidingTabLayout bound to the pager for the tab headers. TabPagerAdapter takes its page count
 * and titles from the string array R.array.a and keeps each fragment it builds in a map keyed by
 * position. onCreate sets the title style and the back action, then builds the adapter on the
 * support fragment manager and attaches it.
 */
package com.ai.vshare.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseFragment;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.home.share.views.RecordListFragment;
import com.ai.vshare.widget.SlidingTabLayout;

import java.util.HashMap;

public class RecordActivity extends BaseStatActivity {
    private TabPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;

    private final class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Built fragments by position. Once a position has an entry, getItem returns that same
         * object again, even when the stored entry is null.
         */
        private HashMap<Integer, BaseFragment> fragmentCache = new HashMap();
        /**
         * Read once when the adapter is built. Its length fixes both getCount and the range of
         * getPageTitle.
         */
        private String[] titles = RecordActivity.this.getResources().getStringArray(R.array.a);

        public TabPagerAdapter(FragmentManager lVar) {
            super(lVar);
        }

        // Returns the fragment for the given tab, creating and caching it on first use
        @Override
        public final Fragment getItem(int i) {
            Fragment baseFragment;
            if (this.fragmentCache.containsKey(Integer.valueOf(i))) {
                baseFragment = (BaseFragment) this.fragmentCache.get(Integer.valueOf(i));
            } else {
                RecordListFragment recordFragment;
                // Positions 0 and 1 create a RecordListFragment with the same number as argument.
                // Any other position yields null, and that null is stored in the map as well.
                switch (i) {
                    case 0:
                        recordFragment = RecordListFragment.newInstance(0);
                        break;
                    case 1:
                        recordFragment = RecordListFragment.newInstance(1);
                        break;
                    default:
                        recordFragment = null;
                        break;
                }
                baseFragment = (BaseFragment) recordFragment;
                ((HashMap) this.fragmentCache).put(Integer.valueOf(i), baseFragment);
            }
            return baseFragment;
        }

        // Tab title
        @Override
        public final CharSequence getPageTitle(int i) {
            // A position past the array end gets an empty title instead of an exception; with two
            // titles, position 2 gives "".
            return i < this.titles.length ? this.titles[i] : "";
        }

        // Tab count
        @Override
        public final int getCount() {
            return this.titles.length;
        }
    }

    @Override
    protected final String getPageCategory() {
        return "record";
    }

    @Override
    protected final String getPageName() {
        return "record";
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.o);
        TextView textView = (TextView) findViewById(R.id.ft);
        applyTitleStyle(R.string.bd, findViewById(R.id.fs), textView);
        findViewById(R.id.fs).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                RecordActivity.this.onBackPressed();
            }
        });
        this.tabLayout = (SlidingTabLayout) findViewById(R.id.ep);
        this.viewPager = (ViewPager) findViewById(R.id.ke);
        // FragmentPagerAdapter keeps its fragments in the support FragmentManager and calls
        // getItem only when a page's fragment is not already there, so fragmentCache is a second
        // cache on top of that.
        this.pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        this.viewPager.setAdapter(this.pagerAdapter);
        this.tabLayout.setViewPager(this.viewPager);
        this.viewPager.setCurrentItem(0);
    }
}
