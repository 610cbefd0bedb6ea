/*
 * First-run agreement screen: it reached home only after the user confirms here or confirms on the
 * terms page. The policy and terms links both open CertActivity with request code 100. Its result
 * either continues the flow (1) or syncs this screen's toggle (2 clears it, 3 sets it).
 * continueAfterAgreement logs an event and, on API 23 and later, asks for storage permissions. It
 * then calls openHome whether they are granted or denied. A share intent that launched this screen
 * is kept and passed on to HomeActivity.
 */
package com.ai.vshare.home.me;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.ai.vshare.home.HomeActivity;
import com.ai.vshare.permission.PermissionHelper;
import com.ai.vshare.util.PrefsHelper;
import com.dorrorex.stats.WaLog;

public class CertEntryActivity extends BaseStatActivity {
    /**
     * Starts as agreed; b8 is the icon for not agreed and b9 for agreed, both here and in
     * onActivityResult.
     */
    private boolean agreed = true;
    private ImageView agreeIcon;
    /**
     * Holds the launch intent only when its action is SEND or SEND_MULTIPLE; otherwise it stays
     * null and openHome starts a plain intent.
     */
    private Intent shareIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d);

        findViewById(R.id.af).setOnClickListener(this);

        TextView policyView = (TextView) findViewById(R.id.ac);
        policyView.setOnClickListener(this);
        // setFlags replaces the paint's whole flag set with just the underline flag.
        policyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        TextView termsView = (TextView) findViewById(R.id.ad);
        termsView.setOnClickListener(this);
        termsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        agreeIcon = (ImageView) findViewById(R.id.b5);
        agreeIcon.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null && (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) {
            shareIntent = intent;
        }
    }

    @Override
    protected final String getPageName() {
        return "c_e";
    }

    @Override
    protected final String getPageCategory() {
        return "cert";
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both the policy link and the terms link open the same CertActivity with request code
            // 100.
            case R.id.ac:
                Intent intent = new Intent(this, CertActivity.class);
                startActivityForResult(intent, 100);
                break;
            case R.id.ad:
                Intent intent1 = new Intent(this, CertActivity.class);
                startActivityForResult(intent1, 100);
                break;
            case R.id.b5:
                if (agreed) {
                    agreeIcon.setImageResource(R.drawable.b8);
                } else {
                    agreeIcon.setImageResource(R.drawable.b9);
                }

                agreed = !agreed;
                break;
            case R.id.af:
                // The toggle is not checked here: the marker is stored and the flow continues, and
                // the state is only logged.
                PrefsHelper.putString("firstIn", "hasIntalled");
                continueAfterAgreement();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 comes from the confirm button in CertActivity, which has already written the
        // first-run marker.
        if (requestCode == 100 && resultCode == 1) { // agree
            continueAfterAgreement();
        } else if (requestCode == 100 && resultCode == 2) {
            agreeIcon.setImageResource(R.drawable.b8);
            agreed = false;
        } else if (requestCode == 100 && resultCode == 3) {
            agreeIcon.setImageResource(R.drawable.b9);
            agreed = true;
        }

    }

    private void continueAfterAgreement() {
        WaLog.Builder builder = new WaLog.Builder();
        builder.logType = "event";
        builder.module = "cert";
        builder.page = "c_e";
        builder.ckUrl = "en";
        // The "a_ce" extra logs the toggle state, so a continue while not agreed is still recorded
        // as "false".
        builder.putExtra("a_ce", String.valueOf(agreed)).send();

        // Runtime permissions exist only from API 23 (M); older devices go straight to home.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper.with((Context) this).request(new PermissionHelper.PermissionCallback() {
                @Override
                public final void onGranted() {
                    openHome();
                }

                @Override
                public final void onDenied() {
                    // Denial still opens home. The toast uses the application context because
                    // openHome has already called finish on this activity.
                    openHome();
                    Toast.makeText(getApplicationContext(), R.string.hw, Toast.LENGTH_SHORT).show();
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            openHome();
        }
    }

    /**
     * setClass retargets the original share intent, so its action, data and extras reach
     * HomeActivity unchanged. finish removes this screen so back does not return to it.
     */
    public final void openHome() {
        if (shareIntent != null) { // if share from others
            shareIntent.setClass(this, HomeActivity.class);
            startActivity(shareIntent);
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }

        finish();
    }
}
