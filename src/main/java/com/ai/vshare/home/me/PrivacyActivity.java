/*
 * Shows the privacy text, rendered from an HTML string resource into styled text, with a back view
 * that finishes the screen. The page name and category are reported to the statistics base class.
 */
package com.ai.vshare.home.me;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;

/**
 * 隐私政策界面
 */

public class PrivacyActivity extends BaseStatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.l);

        String privacy = getResources().getString(R.string.d1);
        TextView privacyView = (TextView) findViewById(R.id.f7);
        privacyView.setText(Html.fromHtml(privacy));

        findViewById(R.id.j7).setOnClickListener(this);
    }

    @Override
    protected final String getPageName() {
        return "pri";
    }

    @Override
    protected final String getPageCategory() {
        return "set";
    }

    @Override
    public void onClick(View view) {
        // Only the back view is registered for clicks here; it closes the screen.
        switch (view.getId()) {
            case R.id.j7:
                finish();
                break;
        }
    }
}
