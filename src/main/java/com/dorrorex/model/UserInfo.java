/*
 * User profile, local or remote: a generated or given user id, a display name, an avatar index
 * and, for a custom avatar, a Base64 copy of the avatar file. Static helpers build the token
 * placed in this device's network name from the listen port, device ids and profile, and locate,
 * draw or colour avatars. Avatar files live in a private app directory keyed by user id.
 * loadAvatar re-encodes the file in the background only when its modification time or size has
 * changed.
 */
package com.dorrorex.model;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.dorrorex.SwofManager;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.ReceiveService;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.StringCodec;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.StringUtils;

import java.io.File;

public final class UserInfo {
    public String avatarBase64;
    public int avatarIndex;
    public String name;
    public String avatarCacheKey;
    public String userId;

    /**
     * A new profile takes the device's unique id from CommonUtils.
     */
    public UserInfo() {
        this.userId = CommonUtils.getUniqueId();
    }

    public UserInfo(String userId) {
        this.userId = userId;
    }

    /**
     * Falls back to the device model, then the brand, then an empty string, and turns dashes into
     * spaces, so A-B becomes A B.
     */
    public final void normalizeName() {
        String name = this.name;
        if (name == null) {
            name = Build.MODEL;
        }
        if (name == null) {
            name = Build.BRAND;
        }
        this.name = name == null ? "" : name.replace("-", " ");
    }

    public final void setName(String name) {
        this.name = name;
        normalizeName();
    }

    /**
     * Index 1 means a custom avatar stored as a file; with any other value the file is never read.
     */
    public final boolean hasAvatar() {
        return this.avatarIndex == 1;
    }

    public final void loadAvatar() {
        if (hasAvatar()) {
            File file = getAvatarFile(this.userId);
            String cacheKey = null;
            if (file.exists()) {
                // The key joins modification time and length, for example 1700_2048; if it matches
                // the stored key, no re-encoding happens.
                cacheKey = file.lastModified() + "_" + file.length();
            }
            if (cacheKey != null && !cacheKey.equals(this.avatarCacheKey)) {
                final String finalCacheKey = cacheKey;
                // The Base64 copy and the key are written from a background thread, so readers may
                // see the old values until it finishes.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        File avatarFile = UserInfo.getAvatarFile(userId);
                        avatarBase64 = CommonUtils.fileToBase64(avatarFile);
                        avatarCacheKey = finalCacheKey;
                    }
                });
            }
        }
    }

    /**
     * Joins the port offset, the unique id, the host code and the avatar index with backticks; a
     * listen port of 7880 gives a first part of 2. The joined text is encoded with
     * StringCodec.xorString, and the result is swof-, then the encoded name, a dash and the
     * encoded token, plus a trailing dash when the returned flag is true. WifiConfig.parseConfig
     * reads these parts back.
     */
    public static String buildUserToken() {
        StringBuilder builder = new StringBuilder();
        StringBuilder tokenBuilder = new StringBuilder();
        SwofManager.getInstance();
        tokenBuilder.append(String.valueOf(ReceiveService.listenPort - 7878)).append("`")
                .append(CommonUtils.getUniqueId()).append("`")
                .append(CommonUtils.getHostCode()).append("`")
                .append(SwofManager.getInstance().getUserInfo().avatarIndex);

        String encoded = StringCodec.xorString(tokenBuilder.toString());

        // room left for the name within a 30-character ssid
        int nameSpace = 30 - encoded.length() - 5;

        Pair<String, Boolean> result =
                StringUtils.encodeTruncated(SwofManager.getInstance().getUserInfo().name, nameSpace);
        builder.append(result.first).append("-").append(encoded);
        if (result.second) {
            builder.append("-");
        }
        return "swof-" + builder.toString();
    }

    /**
     * Returns null unless sex is 1, id is not null and the avatar file exists.
     */
    public static Drawable getAvatarDrawable(int sex, String id) {
        BitmapDrawable bitmap = null;
        if (sex == 0 || id == null) {
        } else if (sex == 1) {
            File file = getAvatarFile(id);
            if (file.exists()) {
                bitmap =
                        new BitmapDrawable(CommonUtils.decodeSampledFile(file.getAbsolutePath(), 0, 0));
            }
        }
        return bitmap;
    }

    /**
     * Dashes in the id become #, so a-b maps to a#b.png inside the private swof_avatar directory
     * (mode 0 is MODE_PRIVATE).
     */
    public static File getAvatarFile(String userId) {
        return new File(AppContextHolder.context.getDir("swof_avatar", 0), userId.replace("-", "#") + ".png");
    }

    /**
     * Picks a colour resource by the first character's hash modulo the table length; a null or
     * empty id gives 0.
     */
    public static int getAvatarColor(String id, Context context) {
        int res = 0;
        if (!TextUtils.isEmpty(id)) {
            int image = Math.abs(("" + id.charAt(0)).hashCode());
            res = context.getResources().getColor(CommonUtils.emptyArray[image % CommonUtils.emptyArray.length]);
        }
        return res;
    }
}
