/*
 * Wraps a subclass layout in a shared frame with a title bar. onCreate sets the frame, inflates
 * getLayoutId() into its content container, and makes the title view act as a back button.
 * setTitle writes into that title view, so it works only after onCreate.
 */
package com.ai.vshare.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ai.vshare.R;

/**
 * base layout activity
 */

public abstract class BaseLayoutActivity extends BaseStatActivity {

    private FrameLayout contentView;
    protected TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u);
        contentView = (FrameLayout) findViewById(R.id.c9);
        titleView = (TextView) findViewById(R.id.j7);
        titleView.setOnClickListener(this);
        LayoutInflater reuslt = LayoutInflater.from(this);
        // Inflated without a parent, so the root's layout attributes are ignored and the
        // FrameLayout's default params apply when it is added.
        View view = reuslt.inflate(getLayoutId(), null);
        contentView.addView(view);
    }

    protected abstract int getLayoutId();

    @Override
    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    @Override
    public void onClick(View view) {
        // Only the title view triggers back; other clicks do nothing here.
        switch (view.getId()) {
            case R.id.j7:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
