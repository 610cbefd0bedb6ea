package com.dorrorex.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;

public final class IoUtils {
    public static final Charset CHARSET = Charset.forName("US-ASCII");

    public static byte[] readBytes(InputStream is, int size, int buffSize) throws IOException {
        if (is != null && size > 0) {
            byte[] result = new byte[size];
            if(buffSize <=0) {
                buffSize = 2048;
            }
            int len = 0;
            do {
                int readSize;
                if (size - len < buffSize) {
                    readSize = is.read(result, len, size - len);
                } else {
                    readSize = is.read(result, len, buffSize);
                }
                if (readSize == -1) {
                    break;
                }
                len += readSize;
            } while (len < size);
            return result;
        } else
            return null;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void closeQuietly(final Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ex) {
            }
        }
    }

}
