/*
 * Shows a QR code that encodes a fixed string, drawn as a square bitmap 200 dp on each side after
 * conversion to pixels, under a title. The base class inflates the layout given by getLayoutId
 * before views are looked up.
 */
package com.ai.vshare.home.me;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.base.BaseLayoutActivity;
import com.ai.vshare.qr.encode.QrEncoder;
import com.dorrorex.util.CommonUtils;

/**
 * QR Code
 */

public class MyQrCodeActivity extends BaseLayoutActivity {
    private ImageView qrView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.cc);
        qrView = (ImageView) findViewById(R.id.d9);
        // Width and height are both 200 dp converted to pixels, so the code is square.
        Bitmap bm =QrEncoder.encode("jordan",  CommonUtils.dpToPx(200.0F),  CommonUtils.dpToPx(200.0F));
        qrView.setImageBitmap(bm);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.i;
    }

    @Override
    protected final String getPageName() {
        return "q";
    }

    @Override
    protected final String getPageCategory() {
        return "me";
    }
}
