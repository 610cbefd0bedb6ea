/*
 * Shows the terms text, rendered from an HTML string resource, with an agree toggle and a confirm
 * button, and reports the outcome to its caller through result codes. Confirm logs a click event
 * carrying the agreement state, stores the first-run marker and returns result 1. Back returns 3
 * while agreed and 2 while not. CertEntryActivity reads these codes to sync its own toggle or to
 * continue.
 */
package com.ai.vshare.home.me;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.stats.WaLog;

public class CertActivity extends BaseStatActivity {
    /**
     * Starts as agreed and flips on each tap of the icon.
     */
    private boolean agreed = true;
    private ImageView agreeIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c);

        String term= getResources().getString(R.string.ap);
        TextView termView = (TextView) findViewById(R.id.az);
        termView.setText(Html.fromHtml(term));

        agreeIcon= (ImageView) findViewById(R.id.b5);
        agreeIcon.setOnClickListener(this);

        findViewById(R.id.aa).setOnClickListener(this);
    }

    @Override
    protected final String getPageName() {
        return "c_c";
    }

    @Override
    protected final String getPageCategory() {
        return "cert";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b5:
                // The image is chosen from the state before the flip: leaving agreed shows b8,
                // returning to agreed shows b9.
                if (agreed) {
                    agreeIcon.setImageResource(R.drawable.b8);
                } else {
                    agreeIcon.setImageResource(R.drawable.b9);
                }

                agreed = !agreed;
                break;
            case R.id.aa:
                WaLog.Builder builder = new WaLog.Builder();
                builder.logType = "ck";
                builder.module = "cert";
                builder.page = "c_c";
                builder.ckUrl = "en";
                // The extra records the toggle as "true" or "false"; confirm goes ahead in both
                // cases.
                builder.putExtra("a_ce", String.valueOf(agreed)).send();

                // The first-run marker is written whatever the toggle state is.
                PrefsHelper.putString("firstIn", "hasIntalled");

                setResult(1);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Result 3 means agreed and 2 means not agreed, so the caller's toggle can match this
        // screen's.
        if (agreed) {
            setResult(3);
        } else {
            setResult(2);
        }

        super.onBackPressed();
    }
}
