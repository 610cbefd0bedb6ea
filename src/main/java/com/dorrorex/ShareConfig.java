/*
 * Holds static sharing settings: the external storage path and a share folder under it, the
 * address a joiner connects to, and per-app lookup maps. Four of the maps use the same five
 * display names as keys, mapping to an id string, a QR image URL, an invite text and a
 * one-character prefix. The filled maps get their entries from instance initializers of anonymous
 * HashMap subclasses, so the entries exist as soon as the class loads.
 */
package com.dorrorex;

import android.os.Environment;

import java.util.HashMap;
import java.util.Map;

public final class ShareConfig {
    /**
     * Read once, when the class is initialized.
     */
    public static final String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * The share folder is always directly under the storage path captured above.
     */
    public static final String shareDir = sdCardPath + "/UCShare";
    /**
     * Address of the hotspot owner (the peer a joiner connects to). Runs and tests on one machine
     * point it at 127.0.0.1.
     */
    public static String hostIp = "192.168.43.1";
    public static final HashMap<String, String> appPackages = new HashMap<String, String>() {
        {
            put("VidMate", "com.nemo.vidmate.app.swof");
            put("UC Browser", "YOUR_APP_ID");
            put("9Apps", "ucshareqr");
            put("VShare", "vshare@swof");
            put("Demo App", "demo");
        }
    };

    /**
     * Starts empty; unlike the other maps it has no initializer entries.
     */
    public static final HashMap<String, String> appAvatars = new HashMap<>();

    public static final HashMap<String, String> appQrImages = new HashMap<String, String>() {
        {
            put("VidMate", "http://res.video-app.example/images/url_qrimage_swof.png");
            put("9Apps", "https://down2.store-app.example/group3/M01/0C/0D/4ZMEAFpyrayAOgUEAAADyKBgAWA731.png");
            put("UC Browser", "");
            put("VShare", "");
            put("Demo App", "");
        }
    };

    public static final HashMap<String, String> appShareTexts = new HashMap<String, String>() {
        {
            put("VidMate", "Tell Friends:VidMate - ME - Free file Share- Receive");
            put("UC Browser", "Tell Friends:UC Browser- Menu- Downloads -Free Share- Receive");
            put("9Apps", "Tell Friends: 9Apps - Tools - Free Share - Receive");
            put("VShare", "Tell Friends: UC Share - Receive");
            put("Demo App", "Tell Friends: Swof - Receive");
        }
    };

    /**
     * Not final, so the whole map can be replaced. Prefixes differ per app, but "V" and "v" differ
     * only by case, so lookups must compare case-sensitively.
     */
    public static Map<String, String> appPrefixes = new HashMap<String, String>() {
        {
            put("VidMate", "V");
            put("UC Browser", "B");
            put("9Apps", "9");
            put("VShare", "v");
            put("Demo App", "0");
        }
    };
}
