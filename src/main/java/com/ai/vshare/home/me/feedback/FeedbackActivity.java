/*
 * Lists six feedback categories and opens the submit page for the one tapped, passing its number 1
 * to 6 as the "tag" extra. The title-bar back view closes the page. Two overrides give
 * BaseStatActivity this page's name and category.
 */
package com.ai.vshare.home.me.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;

public class FeedbackActivity extends BaseStatActivity implements View.OnClickListener {
    /**
     * Title-bar view that closes the page; onClick tells it apart from the other entries by
     * comparing view identity.
     */
    private TextView backView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.e);
        applyTitleStyle(R.string.bu, findViewById(R.id.cc), (TextView) findViewById(R.id.cb));
        backView = (TextView) findViewById(R.id.cb);
        getResources().getDimension(R.dimen.al);
        backView.setOnClickListener(this);
        findViewById(R.id.jf).setOnClickListener(this);
        findViewById(R.id.jh).setOnClickListener(this);
        findViewById(R.id.jg).setOnClickListener(this);
        findViewById(R.id.iz).setOnClickListener(this);
        findViewById(R.id.j1).setOnClickListener(this);
        findViewById(R.id.j0).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(final View v) {
        // Each branch compares the clicked view with a fresh lookup of its id. The tag order here
        // is what FeedbackSubmitActivity turns into string-array indexes, by subtracting one.
        if (v == backView) {
            onBackPressed();
        } else if (v == findViewById(R.id.jf)) {
            openSubmitPage(1);
        } else if (v == findViewById(R.id.jh)) {
            openSubmitPage(2);
        } else if (v == findViewById(R.id.jg)) {
            openSubmitPage(3);
        } else if (v == findViewById(R.id.iz)) {
            openSubmitPage(4);
        } else if (v == findViewById(R.id.j1)) {
            openSubmitPage(5);
        } else if (v == findViewById(R.id.j0)) {
            openSubmitPage(6);
        }
    }

    @Override protected final String getPageName() {
        return "f_b";
    }

    @Override protected final String getPageCategory() {
        return "feedback";
    }

    /**
     * Only tags 1 to 6 get a matching title and description on the submit page, which indexes its
     * arrays with tag minus one and hides both texts for 0.
     */
    private void openSubmitPage(int tag) {
        Intent intent = new Intent(this, FeedbackSubmitActivity.class);
        intent.putExtra("tag", tag);
        startActivity(intent);
    }
}
