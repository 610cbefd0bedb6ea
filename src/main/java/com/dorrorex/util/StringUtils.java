/*
 * Small string helpers: a blank check, content comparison of CharSequences, number parsing that
 * yields 0 on blank or bad input, and a pair of methods that fit text into a size limit.
 * encodeTruncated keeps printable ASCII as plain text and otherwise stores a Base64 form of its
 * UTF-8 bytes, and its Boolean tells the reader whether decodeBase64 is needed to get the text
 * back.
 */
package com.dorrorex.util;

import android.util.Base64;
import android.util.Pair;

public final class StringUtils {

    public static boolean isBlank(String str) {
        // trim removes all leading and trailing characters up to space, so null, "" and strings of
        // only whitespace or control characters count as blank.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 比较两个字符串的内容是否相等，相等则返回true，否则false.
     */
    public static boolean sameContent(CharSequence a, CharSequence b) {
        // Both null gives true, exactly one null gives false, and otherwise the characters are
        // compared one by one.
        if ((a == null && b == null) || (a != null && b != null)) {
            if (a == null || b == null) {
                return true;
            } else if (a.length() != b.length()) {
                return false;
            } else {
                int length = a.length();
                for (int i = 0; i < length; i++) {
                    if (a.charAt(i) != b.charAt(i)) {
                        return false;
                    }
                }

                return true;
            }
        } else {
            return false;
        }
    }

    public static float toFloat(String str) {
        float result = 0;
        if (!isBlank(str)) {
            try {
                result = Float.valueOf(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return result;
    }

    public static int toInt(String str) {
        int result = 0;
        if (!isBlank(str)) {
            try {
                // Integer.valueOf rejects surrounding whitespace, so " 12 " gives 0 here, while
                // toFloat accepts it.
                result = Integer.valueOf(str);
            } catch (NumberFormatException ignored) {
            }
        }

        return result;
    }

    private static String truncate(String str, int sizeLimit) {
        int max = sizeLimit;
        if (str.length() > max) {
            str = str.substring(0, max);
        }

        return str;
    }

    /**
     * Never null. The second value tells whether the first one is BASE64.
     */
    public static Pair<String, Boolean> encodeTruncated(final String str, int sizeLimit) {
        if (isBlank(str)) {
            return Pair.create("", false);
        }

        // Hyphens become spaces before the length is measured, so the result never contains "-".
        String temp = str.trim().replace("-", " ");
        // printable ASCII text is kept as is
        boolean printableAscii = true;
        for (int i = 0; i < temp.length(); i++) {
            char c = temp.charAt(i);
            // The test keeps only characters from space through '}'; '~', control characters and
            // anything beyond ASCII all send the text down the Base64 path.
            if (c < ' ' || c >= '~') {
                printableAscii = false;
                break;
            }
        }
        if (printableAscii) {
            return Pair.create(truncate(temp, sizeLimit), false);
        }

        // Base64 turns 3 bytes into 4 characters, so 75% of the limit in bytes encodes to about
        // the limit in characters: a limit of 40 allows 30 bytes, which encode to 40 characters
        // without padding.
        final int originalSize = (int) (sizeLimit * 0.75);
        try {
            int size = originalSize;
            if (size > temp.length()) {
                size = temp.length();
            }
            // Characters are dropped from the end until the bytes fit; for 20 characters of three
            // UTF-8 bytes each and a budget of 30, size goes from 20 down to 10. The loop stops at
            // one character even if that one is still too large.
            while (size > 1 && temp.substring(0, size).getBytes().length > originalSize) {
                size--;
            }
            String result = temp.substring(0, size);
            result = new String(Base64.encode(result.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING));
            return Pair.create(result, true);
        } catch (Exception ignored) {
        }

        return Pair.create(truncate(temp, sizeLimit), false);
    }

    public static String decodeBase64(String str) {
        if (isBlank(str)) {
            return "";
        }

        String decoded;
        try {
            decoded = new String(Base64.decode(str.getBytes("UTF-8"), Base64.NO_WRAP | Base64.NO_PADDING));
            // An empty decode result or any decoding exception returns the input unchanged, so
            // plain text given to this method passes through.
            if (decoded.length() == 0) {
                decoded = str;
            }
        } catch (Exception ignored) {
            decoded = str;
        }

        return decoded;
    }
}
