package com.dorrorex.pc;

import android.net.Uri;

/**
 * A PC's QR code holds the address of its page: http on an IPv4 address with a port.
 */
public final class PcUrlChecker {
    public static boolean isPcUrl(String text) {
        if (!PcUtils.isValidUrl(text)) {
            return false;
        }
        Uri uri = Uri.parse(text.trim());
        return uri.getPort() > 0 && uri.getHost().matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }
}
