/*
 * Static helpers for a file-transfer feature: they hand transfer intents to TransferManager, query
 * the device's network, storage, screen and app details, build drawables and bitmaps, and read or
 * write files and Base64 text. Several methods read AppContextHolder.context, so that context must
 * be set before they are called. Shared static state includes the local host name, the host code,
 * a start-time map used for timing, and a user-name cache. A start time must be recorded with
 * markStartTime before getElapsedTime can measure it. setLocalHostName must run before getHostCode
 * can return a real prefix.
 */
package com.dorrorex.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.sdk.device.info.ChannelUtil;
import com.dorrorex.R;
import com.dorrorex.ShareConfig;
import com.dorrorex.SwofManager;
import com.dorrorex.SwofResources;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.model.TransportTask;
import com.dorrorex.stats.WaLog;
import com.dorrorex.image.BitmapCache;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.TransferManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class CommonUtils {
    /**
     * Key into ShareConfig.appPrefixes; setLocalHostName sets it and getHostCode reads it.
     */
    private static String localHostName;
    /**
     * Twelve color resource ids from SwofResources.ColorIds, in the order of their numbered names.
     */
    public static int[] emptyArray = {SwofResources.ColorIds.swof_color_head1, SwofResources.ColorIds.swof_color_head2,
            SwofResources.ColorIds.swof_color_head3, SwofResources.ColorIds.swof_color_head4, SwofResources.ColorIds.swof_color_head5,
            SwofResources.ColorIds.swof_color_head6, SwofResources.ColorIds.swof_color_head7, SwofResources.ColorIds.swof_color_head8,
            SwofResources.ColorIds.swof_color_head9, SwofResources.ColorIds.swof_color_head10, SwofResources.ColorIds.swof_color_head11,
            SwofResources.ColorIds.swof_color_head12};
    /**
     * Written by setHostCode, which replaces null with "!"; getHostCode does not read this field.
     */
    private static String hostCode = "UNKNOW_HOST_CODE";
    /**
     * Keyed start times; only the synchronized static methods touch it, so every access holds the
     * class lock.
     */
    private static Map<String, Long> startTimes = new HashMap<>();
    /**
     * In-memory copy of the names that cacheUserName also saves to SettingsPrefs; access is
     * synchronized on this map.
     */
    private static final Map<String, String> userNames = new HashMap<>();

    /**
     * Builds an intent that carries action code 101, the peer address and port, this user's name
     * and the server user id. It passes the intent straight to TransferManager.handleIntent, so it
     * never goes through the system.
     */
    public static void sendConnectRequest(String ip, int port, String serverUserId) {
        Intent intent = new Intent();
        intent.putExtra("action_name", 101);
        intent.putExtra("transfer_to_ip", ip);
        intent.putExtra("port", port);
        intent.putExtra("user_name", SwofManager.getInstance().getUserInfo().name);
        intent.putExtra("server_user_id", serverUserId);
        TransferManager.getInstance().handleIntent(intent);
    }

    /**
     * Same path as sendConnectRequest but with action code 105 and only the address and port as
     * extras.
     */
    public static void sendActionToHost(String ip, int port) {
        Intent intent = new Intent();
        intent.putExtra("action_name", 105);
        intent.putExtra("port", port);
        intent.putExtra("transfer_to_ip", ip);
        TransferManager.getInstance().handleIntent(intent);
    }

    public static String getWifiIpAddress(Context context) {
        String ip = "";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                ip = "";
            } else {
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "."
                        + (ipAddress >> 24 & 0xff);
            }
        } catch (Exception e) {
        }
        return ip;
    }

    /**
     * Returns true only when the source exists, the destination's parent directory exists or can
     * be created, and File.renameTo succeeds. An existing destination is deleted first. A
     * destination path with no separator leaves no parent, so no rename is tried. Any exception
     * gives false.
     */
    public static boolean renameFile(String srcPath, String destPath) {
        boolean renamed = false;
        try {
            File src = new File(srcPath);
            if (src.exists()) {
                File dest = new File(destPath);
                if (dest.exists()) {
                    dest.delete();
                }

                // Reduce the destination path to its parent directory unless it already is a directory
                if (!TextUtils.isEmpty(destPath)) {
                    File target = new File(destPath);
                    if (!target.exists() || !target.isDirectory()) {
                        // For example, "/data/x/out.bin" becomes "/data/x", which is then created
                        // with mkdirs if it is missing.
                        int lastSeparator = destPath.lastIndexOf(File.separator);
                        if (lastSeparator == -1) {
                            destPath = "";
                        } else {
                            destPath = destPath.substring(0, lastSeparator);
                        }
                    }
                }

                boolean parentReady;
                if (TextUtils.isEmpty(destPath)) {
                    parentReady = false;
                } else {
                    File parent = new File(destPath);
                    parentReady = parent.exists() && parent.isDirectory() ? true : parent.mkdirs();
                }

                // dest still points at the full destination path; destPath now only names its
                // parent directory.
                if (parentReady && src.renameTo(dest)) {
                    renamed = true;
                }
            }
        } catch (Exception e) {
        }

        return renamed;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        try {
            mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        } catch (Exception e) {
        }

        return mounted;
    }

    /**
     * Null when external storage is not mounted or the path lookup throws.
     */
    public static String getExternalStoragePath() {
        if (!CommonUtils.isExternalStorageMounted()) {
            return null;
        }

        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    @TargetApi(value = 18)
    public static final long getAvailableStorageSize() {
        StatFs statFs = null;
        try {
            String path = CommonUtils.getExternalStoragePath();
            if (path != null) {
                statFs = new StatFs(path);
            }

            long size = -1;
            if (statFs != null) {
                if (Build.VERSION.SDK_INT < 18) {
                    // Both factors are widened to long before multiplying, so large volumes do not
                    // overflow int.
                    size = ((long) statFs.getBlockSize()) * ((long) statFs.getAvailableBlocks());
                } else {
                    size = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                }
            }

            return size;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Falls back to "" if the package lookup throws.
     */
    public static String getAppVersionName() {
        String versionName = "";
        try {
            versionName = AppContextHolder.context.getPackageManager()
                    .getPackageInfo(AppContextHolder.context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * True when either the "gps" or the "network" provider is enabled. The LocationManager is not
     * null-checked.
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled("gps");
        boolean networkEnabled = locationManager.isProviderEnabled("network");
        return gpsEnabled || networkEnabled;
    }

    /**
     * Locale.US keeps digits and separators the same whatever the device language is.
     */
    public static String formatString(String format, Object[] args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Gives "wifi", "4g", "3g", "2g", "mobile" or "other", or "" when there is no active network.
     * A mobile network also gives "" when there is no TelephonyManager.
     */
    public static String getNetworkTypeName(Context context) {
        String typeName = "";
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (networkInfo != null) {
            int type = networkInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                typeName = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                int subtype = networkInfo.getSubtype();
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Roaming moves LTE and EVDO_0 out of their generation and into "mobile". UMTS
                    // and HSDPA count as 3g even while roaming, and GPRS and EDGE count as 2g even
                    // while roaming.
                    if (subtype == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming()) {
                        typeName = "4g";
                    } else if (subtype == TelephonyManager.NETWORK_TYPE_UMTS || subtype == TelephonyManager.NETWORK_TYPE_HSDPA
                            || (subtype == TelephonyManager.NETWORK_TYPE_EVDO_0 && !telephonyManager.isNetworkRoaming())) {
                        typeName = "3g";
                    } else if (subtype == TelephonyManager.NETWORK_TYPE_GPRS || subtype == TelephonyManager.NETWORK_TYPE_EDGE
                            || (subtype == TelephonyManager.NETWORK_TYPE_CDMA && !telephonyManager.isNetworkRoaming())) {
                        typeName = "2g";
                    } else {
                        typeName = "mobile";
                    }
                }
            } else {
                typeName = "other";
            }
        }

        return typeName;
    }

    /**
     * True only when the active network's type is TYPE_MOBILE; no network or no
     * ConnectivityManager gives false.
     */
    public static boolean isMobileNetwork(Context context) {
        boolean mobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    mobile = true;
                }
            }
        }

        return mobile;
    }

    /**
     * Uses the active network's isConnected, so a network that is still connecting gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                connected = networkInfo.isConnected();
            }
        }

        return connected;
    }

    /**
     * Formats as width, "*", height in pixels, for example "1080*1920".
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "*" + metrics.heightPixels;
    }

    /**
     * Returns "" when the id is empty or the call throws, for example when the service is missing
     * or the permission is refused.
     */
    public static String getDeviceId(Context context) {
        try {
            String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                return "";
            }

            return deviceId;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getScreenWidth() {
        return ((WindowManager) AppContextHolder.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
    }

    public static int getScreenHeight() {
        return ((WindowManager) AppContextHolder.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.0, which is 5 px.
     */
    public static int dpToPx(float dp) {
        return ((int) ((dp * AppContextHolder.context.getResources().getDisplayMetrics().density) + 0.5f));
    }

    /**
     * Uses scaledDensity, so the result follows the user's font scale. It is not rounded.
     */
    public static float spToPx(float sp) {
        return AppContextHolder.context.getResources().getDisplayMetrics().scaledDensity * sp;
    }

    /**
     * Looks up the system "status_bar_height" dimension; 0 when that resource is not found.
     */
    public static int getStatusBarHeight(Context context) {
        int height = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }

        return height;
    }

    /**
     * The view must already have a width and height above zero, because Bitmap.createBitmap throws
     * for a zero size. The layout call uses the view's current bounds, then the view is drawn into
     * the bitmap.
     */
    public static Bitmap createBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed entry comes first.
     * The empty state set matches any state, so it must be added last as the fallback. With alpha
     * 255, the pressed alpha is 127.5, which the cast makes 127.
     */
    public static StateListDrawable createPressedSelector(int radius, int color) {
        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Pressed state uses the same color at half its alpha
        int pressedColor = Color.argb(((int) (((double) alpha) * 0.5)), red, green, blue);
        ShapeDrawable pressed = CommonUtils.createRoundRectDrawable(radius, pressedColor);
        ShapeDrawable normal = CommonUtils.createRoundRectDrawable(radius, color);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{0x10100A7}, pressed);
        selector.addState(new int[0], normal);
        return selector;
    }

    /**
     * RoundRectShape takes eight values, an x and y radius for each of the four corners, so every
     * corner gets the same radius. The null inset and inner radii make a solid shape.
     */
    public static ShapeDrawable createRoundRectDrawable(int radius, int color) {
        float cornerRadius = ((float) radius);
        float[] radii = new float[8];
        radii[0] = cornerRadius;
        radii[1] = cornerRadius;
        radii[2] = cornerRadius;
        radii[3] = cornerRadius;
        radii[4] = cornerRadius;
        radii[5] = cornerRadius;
        radii[6] = cornerRadius;
        radii[7] = cornerRadius;
        RoundRectShape shape = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setShape(shape);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /**
     * The stroke width and the corner radius are in pixels.
     */
    public static GradientDrawable createGradientDrawable(int radius, int strokeWidth, int strokeColor, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(0);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setCornerRadius(((float) radius));
        return drawable;
    }

    /**
     * The color is the configured highlight color masked by the constant. From API 21 it feeds a
     * RippleDrawable with a white ColorDrawable as its mask. Older versions get a pressed-state
     * selector instead.
     */
    public static Drawable createRippleDrawable() {
        Drawable drawable;
        int color = SwofManager.getInstance().getConfig().highlightColor;
        color &= 553648127;
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = new RippleDrawable(ColorStateList.valueOf(color), null, new ColorDrawable(Color.WHITE));
        } else {
            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{0x10100A7}, new ColorDrawable(color));
            selector.addState(new int[]{0}, null);
            drawable = selector;
        }

        return drawable;
    }

    /**
     * BitmapFactory returns null when the bytes cannot be decoded; a null array throws.
     */
    public static Bitmap decodeBitmapBytes(int width, int height, byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = height;
        options.outWidth = width;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Compresses to PNG, so the quality value 100 has no effect. Base64.DEFAULT puts line breaks
     * into the text. The result is null when compression or encoding throws.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bytes = stream.toByteArray();
            if (bytes == null) {
                return "";
            }

            return new String(Base64.encode(bytes, Base64.DEFAULT));
        } catch (Exception e) {
            return null;
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    /**
     * Draws into a bitmap of the drawable's intrinsic size, using whatever bounds the drawable
     * already has. A drawable with no intrinsic size, such as a plain color, reports -1 and
     * createBitmap throws.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The x and y factors are separate, so the aspect ratio is not kept. For example, 200x100
     * scaled to 100x100 uses 0.5 and 1.0. The last argument asks for filtered, smoother scaling.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) width) / ((float) srcWidth), ((float) height) / ((float) srcHeight));
        return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
    }

    /**
     * A labelRes of 0 means the label is stored as a plain string. If that string is also null,
     * the exception is caught and "" is returned.
     */
    public static String getAppName(Context context) {
        String name = "";
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int labelRes = applicationInfo.labelRes;
            if (labelRes == 0) {
                return applicationInfo.nonLocalizedLabel.toString();
            }

            return context.getString(labelRes);
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Milliseconds as seconds in float text; for example, 1500 gives "1.5".
     */
    public static String formatDuration(long millis) {
        return String.valueOf(millis / 1000.0F);
    }

    public static synchronized void markStartTime(String key, long time) {
        CommonUtils.startTimes.put(key, time);
    }

    public static synchronized boolean hasStartTime(String key) {
        return CommonUtils.startTimes.containsKey(key);
    }

    /**
     * Removes the key, so each start time can be used once and a second call gives -1. For
     * example, a mark at 1000 read at 3500 gives 2500.
     */
    public static synchronized long getElapsedTime(String key, long now) {
        Long start = CommonUtils.startTimes.remove(key);
        if (start == null) {
            new StringBuilder().append(key).append(" no start");
            return -1;
        }

        return now - start;
    }

    /**
     * Base-36 text of the channel id's hashCode; a negative hash keeps a leading '-'. For example,
     * a hash of 35 gives "z".
     */
    public static String getUniqueId() {
        return Integer.toString(ChannelUtil.getChannelId(AppContextHolder.context).hashCode(), 36);
    }

    /**
     * Throws when the name is null or has no entry in ShareConfig.appPrefixes. The field is
     * assigned before these checks.
     */
    public static void setLocalHostName(String hostName) {
        CommonUtils.localHostName = hostName;
        if (CommonUtils.localHostName == null) {
            throw new RuntimeException("Local host name is null!!!");
        }

        if ((ShareConfig.appPrefixes.get(CommonUtils.localHostName)) == null) {
            throw new RuntimeException("Local host " + CommonUtils.localHostName + "\'s code is null!!!");
        }
    }

    /**
     * Gives "!" when the current host name has no prefix, including before setLocalHostName has
     * run.
     */
    public static String getHostCode() {
        String code = ShareConfig.appPrefixes.get(CommonUtils.localHostName);
        return code == null ? "!" : code;
    }

    public static String getLocalHostName() {
        return CommonUtils.localHostName;
    }

    /**
     * A code longer than one character is stored anyway, but it also sends a "t_error" log through
     * WaLog.
     */
    public static void setHostCode(String code) {
        CommonUtils.hostCode = code;
        if (CommonUtils.hostCode == null) {
            CommonUtils.hostCode = "!";
        }

        if (CommonUtils.hostCode.length() > 1) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "";
            builder.action = "t_error";
            builder.error = "host code error";
            builder.send();
        }
    }

    /**
     * Trims first, then keeps at most 50 characters; null gives "".
     */
    public static String truncateName(String name) {
        if (name == null) {
            return "";
        }

        name = name.trim();
        if (name.length() > 50) {
            return name.substring(0, 50);
        }

        return name;
    }

    /**
     * Maps transfer error codes 201 to 210 to their localized messages; any other code gives the
     * "unknown" message.
     */
    public static String getTransportErrorMessage(int errorCode) {
        String message;
        switch (errorCode) {
            case 201: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_file_incomplete);
                break;
            }
            case 202: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_cant_rename);
                break;
            }
            case 203: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_name_content_empty);
                break;
            }
            case 204: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_no_enough_space);
                break;
            }
            case 205: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_create_file);
                break;
            }
            case 206: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_open_file);
                break;
            }
            case 207: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_writing_file);
                break;
            }
            case 208: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_connect_break);
                break;
            }
            case 209: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_offset_wrong);
                break;
            }
            case 210: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_server_no_response);
                break;
            }
            default: {
                message = AppContextHolder.context.getString(R.string.swof_transport_error_unknown);
                break;
            }
        }

        return message;
    }

    /**
     * Gives "-1" when the key has no entry in ShareConfig.appPackages or the entry is empty.
     */
    public static String getConnectedUserId(String key) {
        String userId = ShareConfig.appPackages.get(key);
        return TextUtils.isEmpty(userId) ? "-1" : userId;
    }

    /**
     * getDeclaredField only searches the runtime class itself, not its superclasses. Private
     * fields are opened with setAccessible before they are read.
     */
    public static Object getFieldValue(Object target, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(fieldName);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }

        return field.get(target);
    }

    /**
     * Any Throwable gives null, including a null target or a missing field, so a null result can
     * also mean the field holds null.
     */
    public static Object getFieldValueSafe(Object target, String fieldName) {
        Object value = null;
        try {
            value = CommonUtils.getFieldValue(target, fieldName);
        } catch (Throwable e) {
        }
        return value;
    }

    /**
     * Same lookup rules as getFieldValue. A value of the wrong type makes Field.set throw
     * IllegalArgumentException.
     */
    public static void setFieldValue(Object target, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException {
        Field field = target.getClass().getDeclaredField(fieldName);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }

        field.set(target, value);
    }

    /**
     * An interrupt or a negative time ends the call early with no error.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Two nulls count as equal, and exactly one null counts as not equal; otherwise String.equals
     * decides.
     */
    public static boolean equalsIgnoreNull(String first, String second) {
        boolean equal = false;
        if (((first == null) && (second != null)) || ((first != null) && (second == null))) {
            return equal;
        }

        if ((first == null) && (second == null)) {
            equal = true;
            return equal;
        }

        equal = first.equals(second);
        return equal;
    }

    /**
     * The manufacturer is matched without regard to case. The model is lowercased with Locale.US
     * and must start with one of the two prefixes. An empty model gives false.
     */
    public static boolean isMotorolaG4() {
        boolean matches = false;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        try {
            if (!"motorola".equalsIgnoreCase(manufacturer)) {
                return matches;
            }

            if (!TextUtils.isEmpty(model)) {
                String lowerModel = model.toLowerCase(Locale.US);
                if (!lowerModel.startsWith("moto g4") && !lowerModel.startsWith("moto g (4)")) {
                    return matches;
                }

                matches = true;
            } else {
                return matches;
            }
        } catch (Exception e) {
            return matches;
        }

        return matches;
    }

    /**
     * MD5 of the text's bytes in the platform default charset. Each byte becomes two lowercase hex
     * digits, so a 16-byte hash gives 32 characters. Null input or a failure gives null.
     */
    public static String digestHex(String text) {
        String result = null;
        if (text != null) {
            try {
                byte[] bytes = text.getBytes();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(bytes);
                byte[] hash = digest.digest();
                if ((hash == null) || (hash.length <= 0)) {
                    return result;
                }

                StringBuffer buffer = new StringBuffer(hash.length * 2);
                int length = hash.length;
                int index = 0;
                while (index < length) {
                    int value = hash[index] & 255;
                    // Long.toString gives a single digit for values below 16, so the padding zero
                    // keeps every byte at two characters; for example, 10 becomes "0a".
                    if (value < 16) {
                        buffer.append("0");
                    }

                    buffer.append(Long.toString(((long) value), 16));
                    ++index;
                }

                result = buffer.toString();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Needs a matching markStartTime("ConnectWifi", ...) with a System.currentTimeMillis value.
     * Sends nothing when no start was recorded, and the start is used up after one call.
     */
    public static void reportWifiConnectTime() {
        long elapsed = CommonUtils.getElapsedTime("ConnectWifi", System.currentTimeMillis());
        if (elapsed > -1) {
            WaLog.Builder builder = new WaLog.Builder();
            builder.logType = "";
            builder.module = "t_ling";
            builder.action = "";
            builder.time = CommonUtils.formatDuration(elapsed);
            builder.send();
        }
    }

    /**
     * Doubles the sample size while both halved sides divided by it are still above the request.
     * For example, 4000x3000 with a request of 1000x750 gives halves 2000 and 1500. With a size of
     * 1 both are larger, so it goes to 2; then 1500/2 = 750 is not above 750, so 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if ((height > reqHeight) || (width > reqWidth)) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / sampleSize > reqHeight && halfWidth / sampleSize > reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * With both requested sizes positive, a first pass reads only the bounds to pick inSampleSize,
     * then the real decode runs. Otherwise the file decodes at full size. RGB_565 uses two bytes
     * per pixel and drops alpha in both cases.
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = CommonUtils.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
        }

        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The file length is cast to int as the expected size for IoUtils.readBytes. Null when the
     * file is missing or reading fails; the stream is closed in either case.
     */
    public static String fileToBase64(File file) {
        String result = null;
        if ((file != null) && file.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                byte[] bytes = IoUtils.readBytes(stream, ((int) file.length()), 1024);
                result = new String(Base64.encode(bytes, Base64.DEFAULT));
                return result;
            } catch (Exception e) {
                return null;
            } finally {
                IoUtils.closeQuietly(stream);
            }
        }

        return result;
    }

    /**
     * Null when the file is null or missing, or when reading throws.
     */
    public static byte[] readFileBytes(File file) {
        byte[] bytes = null;
        if ((file != null) && file.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                bytes = IoUtils.readBytes(stream, ((int) file.length()), 1024);
            } catch (Exception e) {
                return bytes;
            } finally {
                IoUtils.closeQuietly(stream);
            }
        }

        return bytes;
    }

    /**
     * Blank input returns at once, before any work. Decoding and writing run in the background,
     * and the callback runs on that background thread only after a successful write. Any failure
     * is swallowed and the callback does not run.
     */
    public static void decodeBase64ToFile(final String base64, final File file, final Runnable callback) {
        if (StringUtils.isBlank(base64)) {
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                FileOutputStream stream = null;
                try {
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    stream = new FileOutputStream(file);
                    stream.write(bytes);
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Exception e) {
                } finally {
                    IoUtils.closeQuietly(stream);
                }
            }
        });
    }

    /**
     * A new SimpleDateFormat is built each call, so no formatter is shared between threads.
     * Chinese uses a "yyyy-MM-dd" pattern; other languages get "MMM d, yyyy" with the default
     * locale's month names.
     */
    public static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
        if ((Locale.getDefault().getLanguage().equals("zh"))) {
            format = new SimpleDateFormat("yyyy-MM-dd");
        }

        return format.format(Long.valueOf(time));
    }

    /**
     * Ignores the call when either value is blank. The write happens later on a background thread.
     * The lock keeps the map update and the SettingsPrefs write together.
     */
    public static void cacheUserName(final String userId, final String userName) {
        if ((StringUtils.isBlank(userId)) || (StringUtils.isBlank(userName))) {
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                synchronized (CommonUtils.userNames) {
                    String key = "" + userId;
                    CommonUtils.userNames.put(key, userName);
                    SettingsPrefs.putString("swof_conn_user", key, userName);
                }
            }
        });
    }

    @TargetApi(value = 19)
    public static void applyTranslucentStatusBar(Activity activity, ViewGroup contentView) {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }

        int statusBarColor = SwofManager.getInstance().getConfig().statusBarColor;
        Window window = activity.getWindow();
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        layoutParams.topMargin = CommonUtils.getStatusBarHeight(activity.getApplicationContext());
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(201326592);
            window.getDecorView().setSystemUiVisibility(1280);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        } else {
            StatusBarTint tint = new StatusBarTint(activity);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(attributes);
            tint.navTranslucent = true;
            if (tint.statusTranslucent) {
                tint.tintView.setVisibility(View.VISIBLE);
            }

            if (tint.statusTranslucent) {
                tint.tintView.setBackgroundColor(statusBarColor);
            }
        }
    }

    /**
     * Tries BitmapCache with the exact path first. On a miss it retries with a shortened path, and
     * it returns null when both lookups miss.
     */
    public static Bitmap loadFileThumbnail(TransportTask task) {
        Bitmap thumbnail = null;
        Bitmap cached = BitmapCache.getBitmap(task.filePath);
        if (cached != null) {
            thumbnail = cached;
        } else {
            // Retry with the part between the last '_' and the extension removed
            int dotIndex = task.filePath.lastIndexOf(46);
            int underscoreIndex = task.filePath.lastIndexOf(95);
            // The retry needs the last dot after the last underscore and the underscore past index
            // 0. delete removes from the underscore up to, but not including, the dot, so for an
            // underscore at 5 and a dot at 8, characters 5 to 7 go.
            if ((dotIndex > underscoreIndex) && (underscoreIndex > 0)) {
                StringBuilder builder = new StringBuilder(task.filePath);
                builder.delete(underscoreIndex, dotIndex);
                thumbnail = BitmapCache.getBitmap(builder.toString());
            }
        }

        return thumbnail;
    }
}
