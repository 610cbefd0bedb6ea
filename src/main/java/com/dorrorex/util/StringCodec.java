package com.dorrorex.util;

import java.nio.charset.Charset;

public final class StringCodec {
    private final static byte[] ALPHABET = {65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47};

    private final static Charset UTF8 = Charset.forName("UTF-8");

    private static byte[] KEY = "swof".getBytes(UTF8);

    public static String xorString(String msg) {
        final byte[] strarr = msg.getBytes(UTF8);
        final int strLen = strarr.length;
        for (int i = 0; i < strLen; i++) {
            for (final byte element : KEY) {
                strarr[i] = (byte) (element ^ strarr[i]);
            }
        }
        return new String(strarr); // 把异或后的数组转换成字符串返回
    }

    public static String xorStringCopy(String msg) {
        final byte[] strarr = msg.getBytes(UTF8);
        final int strLen = strarr.length;
        for (int i = 0; i < strLen; i++) {
            for (final byte element : KEY) {
                strarr[i] = (byte) (element ^ strarr[i]);
            }
        }
        return new String(strarr); // 把异或后的数组转换成字符串返回
    }

    public static byte[] buildPacket(byte[] bytes) {
        byte[] data = new byte[bytes.length + 10];
        byte[] k = "".getBytes();
        byte[] s = new byte[]{k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]}; // 起始key摘要
        byte[] z = new byte[]{k[8], k[9], k[10], k[11], k[12], k[13], k[14], k[15]};
        byte[] e = new byte[8];
        long timeMillis = System.currentTimeMillis();
        int time = (int) (timeMillis & 0xfffffffL);
        int[] t = new int[]{(time >> 24) & 255, (time >> 16) & 255, (time >> 8) & 255, time & 255};
        e[0] = (byte) t[0];
        e[1] = (byte) t[1];
        e[2] = (byte) t[2];
        e[3] = (byte) t[3];
        // 时间摘要
        e[4] = (byte) ((t[0] + 87) % 256);
        e[5] = (byte) ((t[1] + 29) % 256);
        e[6] = (byte) ((t[2] + 171) % 256);
        e[7] = (byte) ((t[3] + 148) % 256);

        data[0] = 109;
        data[1] = 57;
        data[2] = 48;
        data[3] = 0;
        data[4] = e[0];
        data[5] = e[1];
        data[6] = e[2];
        data[7] = e[3];

        byte checkData = 0;
        for (int i = 0; i < bytes.length; i++) {
            if ((i % 8) == 0) {
                s[0] = (byte) ((s[0] + z[0] + e[0]) % 256);
                s[1] = (byte) ((s[1] + z[1] + e[1]) % 256);
                s[2] = (byte) ((s[2] + z[2] + e[2]) % 256);
                s[3] = (byte) ((s[3] + z[3] + e[3]) % 256);
                s[4] = (byte) ((s[4] + z[4] + e[4]) % 256);
                s[5] = (byte) ((s[5] + z[5] + e[5]) % 256);
                s[6] = (byte) ((s[6] + z[6] + e[6]) % 256);
                s[7] = (byte) ((s[7] + z[7] + e[7]) % 256);
            }
            byte b = bytes[i];
            data[i + 8] = (byte) (b ^ s[i % 8]);
            checkData = (byte) (checkData ^ b);
        }

        data[data.length - 2] = (byte) (checkData ^ s[0]);
        data[data.length - 1] = (byte) (checkData ^ s[1]);

        return data;
    }

    /**
     * Encodes a byte array into Base 64 format, inserting a newline after every 76 output characters.
     *
     * @param string The bytes to encode.
     * @param charset The name of a supported charset used to build the result string.
     * @return A string containing the Base64 encoded data.
     * @throws java.io.UnsupportedEncodingException if the charset is not supported
     */
    public static String encodeBase64(final byte[] string, final String charset) throws java.io.UnsupportedEncodingException {
        // How many bytes do we need for output stuff?
        // Roughly 4 bytes for every 3 original, plus newlines every 76 characters and some slack
        int encodedLength = string.length * 4 / 3;
        final byte[] out = new byte[encodedLength + (encodedLength / 76 + 3)];
        int outIndex = 0;

        int inputLength = string.length;
        int foldSpaceIndex = 0;

        // Loop through the string, triplet by triplet
        for (int i = 0; i < (string.length - (string.length % 3)); i += 3) {
            // The first six bits are taken from the first octet
            out[outIndex++] = ALPHABET[(string[i] & 255) >> 2];

            // The next six bits are the last two of the first octet and the first four
            // of the next octet
            out[outIndex++] = ALPHABET[((string[i] & 3) << 4) | (((string[i + 1] & 255) >> 4) & 15)];

            // The next six bits come from the last four bits of the second octet and the first
            // two bits of the last octet
            out[outIndex++] = ALPHABET[((string[i + 1] & 15) << 2) | (((string[i + 2] & 255) >> 6) & 3)];

            // The last six bits come from the last set of bits of the third octet
            out[outIndex++] = ALPHABET[(string[i + 2] & 63)];

            // Did we reach the end of line yet (or beyond?)
            if (((outIndex - foldSpaceIndex) % 76) == 0 && outIndex != 0) {
                out[outIndex++] = 10;
                foldSpaceIndex++;
            }
        }

        // Either 0, 1, or 2 octets left at end of string, so the string should be padded with =
        switch (inputLength % 3) {
            case 0:
                break;

            case 1:
                out[outIndex++] = ALPHABET[(string[(inputLength - 1)] & 255) >> 2];
                out[outIndex++] = ALPHABET[(string[(inputLength - 1)] & 3) << 4];
                out[outIndex++] = 61;
                out[outIndex++] = 61;
                break;
            case 2:
                out[outIndex++] = ALPHABET[(string[(inputLength - 2)] & 255) >> 2];
                out[outIndex++] = ALPHABET[((string[(inputLength - 2)] & 3) << 4) | (((string[(inputLength - 1)] & 255) >> 4) & 15)];
                out[outIndex++] = ALPHABET[(string[(inputLength - 1)] & 15) << 2];
                out[outIndex++] = 61;
                break;
            default:
                break;
        }

        return new String(out, 0, outIndex, charset);
    }


}
