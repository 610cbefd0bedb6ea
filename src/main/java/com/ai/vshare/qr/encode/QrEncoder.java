/*
 * Turns a string into a QR code bitmap of the requested size, or returns null when the string is
 * null, empty or cannot be encoded. ZXing's QRCodeWriter builds a BitMatrix, which is copied
 * module by module into an RGB_565 bitmap.
 */
package com.ai.vshare.qr.encode;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public final class QrEncoder {
    public static Bitmap encode(String contents, int width, int height) {
        Bitmap bitmap;
        try {
            if (contents != null && !"".equals(contents)) {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                // UTF-8 keeps non-ASCII text intact, and level H is ZXing's highest
                // error-correction level, so the code still reads when partly covered, at the cost
                // of capacity.
                hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height, hints);
                // Black for set modules, white for the rest
                int[] pixels = new int[width * height];
                // Pixels are stored row by row, so point (x, y) lands at index y * width + x. For
                // width 3, point (2, 1) is index 5, which matches the stride of width passed to
                // setPixels.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (matrix.get(x, y)) {
                            pixels[y * width + x] = -16777216;
                        } else {
                            pixels[y * width + x] = -1;
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            } else {
                bitmap = null;
            }
        } catch (WriterException e) {
            // A failed encoding, such as contents too long for level H, gives null just like empty
            // input.
            bitmap = null;
        }
        return bitmap;
    }
}
