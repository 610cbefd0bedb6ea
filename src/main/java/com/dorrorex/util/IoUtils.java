/*
 * Stream and socket helpers: a length-bounded reader that fails on early end of stream, and close
 * calls that swallow errors.
 */
package com.dorrorex.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class IoUtils {
    public static final Charset CHARSET = Charset.forName("US-ASCII");

    /**
     * Returns null when the stream is null or size is not positive; otherwise returns an array of
     * exactly size bytes or throws. For example, with size 5000 and buffSize 2048 the array starts
     * at 2048, grows to 4096, then to 5000 (capped, not 8192), and the last read fills the final
     * 904 bytes.
     */
    public static byte[] readBytes(InputStream is, int size, int buffSize) throws IOException {
        if (is != null && size > 0) {
            if(buffSize <=0) {
                buffSize = 2048;
            }
            // The array grows with the bytes that arrive, so a size read from a peer's header
            // allocates no more than the peer really sends.
            byte[] result = new byte[Math.min(size, buffSize)];
            int len = 0;
            do {
                if (len == result.length) {
                    result = Arrays.copyOf(result, (int) Math.min(size, 2L * len));
                }
                int readSize;
                // Each read asks for at most buffSize bytes and never past the array's current
                // end.
                if (result.length - len < buffSize) {
                    readSize = is.read(result, len, result.length - len);
                } else {
                    readSize = is.read(result, len, buffSize);
                }
                // A stream that ends short ends the whole call with an exception, never a partial
                // array.
                if (readSize == -1) {
                    throw new EOFException("stream ended after " + len + " of " + size + " bytes");
                }
                len += readSize;
            } while (len < size);
            return result;
        } else
            return null;
    }

    /**
     * Any exception thrown by close is ignored, so this suits cleanup paths.
     */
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
