/*
 * Offers two ways to share this app's installed APK: a hotspot option that opens ApShareActivity,
 * and a Bluetooth option. Each click is logged through WaLog. start launches the screen with a
 * "from" extra. onCreate styles the views, hides the hotspot option from API 26 up, and registers
 * this activity as the click listener for the title and the options. onClick tells them apart by
 * comparing view identity.
 */
package com.ai.vshare.home;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseStatActivity;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.ApkShareHelper;

public class ShareActivity extends BaseStatActivity implements View.OnClickListener {
    private View apShareView;
    private View btShareView;
    private TextView titleView;

    @Override
    protected final String getPageCategory() {
        return "share";
    }

    @Override
    protected final String getPageName() {
        return "sh";
    }

    /**
     * The source label is stored as the "from" extra; this class never reads it itself.
     */
    public static void start(android.content.Context context, String from) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.q);
        this.titleView = (TextView) findViewById(R.id.ig);
        applyTitleStyle(R.string.fy, findViewById(R.id.gi), this.titleView);
        ((TextView) findViewById(R.id.ip)).setText(getResources().getString(R.string.ge));
        this.apShareView = findViewById(R.id.i_);
        // From API 26 the hotspot option is gone from the layout and gets no listener, so onClick
        // can match it only on older versions.
        if (Build.VERSION.SDK_INT >= 26) {
            this.apShareView.setVisibility(View.GONE);
        } else {
            this.apShareView.setOnClickListener(this);
        }
        this.btShareView = findViewById(R.id.ii);
        this.titleView.setOnClickListener(this);
        this.btShareView.setOnClickListener(this);
        // getDimension returns pixels as a float and the cast truncates, so 12.75 becomes 12. That
        // one value pads the drawables of all four labels.
        int dimension = (int) getResources().getDimension(R.dimen.ac);
        ((TextView) findViewById(R.id.ie)).setCompoundDrawablePadding(dimension);
        ((TextView) findViewById(R.id.ij)).setCompoundDrawablePadding(dimension);
        ((TextView) findViewById(R.id.i9)).setCompoundDrawablePadding(dimension);
        ((TextView) findViewById(R.id.ih)).setCompoundDrawablePadding(dimension);
        ((ImageView) findViewById(R.id.il)).setImageResource(R.drawable.cl);
    }

    @Override
    public void onClick(View view) {
        if (view == this.apShareView) {
            // The APK copy is started in the background, and ApShareActivity opens at once without
            // waiting for it.
            ApkShareHelper.copyApkAsync(getApplicationInfo().sourceDir, true);
            startActivity(new Intent(this, ApShareActivity.class));
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "ck";
            builder.module = "share";
            builder.page = "share";
            builder.ckUrl = "ap";
            builder.send();
        } else if (view == this.btShareView) {
            // The string returned by shareBluetoothApp is logged as the event's error field.
            String str = ApkShareHelper.shareBluetoothApp(this);
            WaLog.Builder builder2 = new WaLog.Builder();
            builder2.logType = "ck";
            builder2.module = "share";
            builder2.error = str;
            builder2.page = "share";
            builder2.ckUrl = "bt";
            builder2.send();
        } else if (view == this.titleView) {
            onBackPressed();
        }
    }
}
