/*
 * Reads LF-terminated lines from an InputStream through an 8192-byte buffer and drops a CR that
 * sits just before the LF. readLine first looks for an LF in the bytes left from the last fill. If
 * there is none, it copies those bytes into a growing byte stream and refills until an LF appears.
 * fillBuffer throws EOFException at end of stream, so a last line with no LF is never returned.
 * Reading and closing both lock on the source stream, and a null buffer marks the reader as
 * closed.
 */
package com.dorrorex.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import com.dorrorex.util.IoUtils;

final class LineReader implements Closeable {
    final Charset charset;
    private byte[] buffer;
    private int readPos;
    private int bufLimit;
    private final InputStream source;

    public LineReader(InputStream inputStream, Charset charset) {
        this(inputStream, charset, (byte) 0);
    }

    private LineReader(InputStream inputStream, Charset charset, byte unused) {
        if (inputStream == null || charset == null) {
            throw new NullPointerException();
        } else if (charset.equals(IoUtils.CHARSET)) {
            this.source = inputStream;
            this.charset = charset;
            this.buffer = new byte[8192];
        } else {
            throw new IllegalArgumentException("Unsupported encoding");
        }
    }

    @Override
    public final void close() throws IOException {
        synchronized (this.source) {
            // A second close finds the buffer already null and does nothing, so the stream is
            // closed only once.
            if (this.buffer != null) {
                this.buffer = null;
                this.source.close();
            }
        }
    }

    public final String readLine() throws IOException {
        synchronized (this.source) {
            if (this.buffer == null) {
                throw new IOException("LineReader is closed");
            }
            // readPos equal to bufLimit means the fill is used up; a new reader starts with both
            // at 0, so its first call always fills.
            if (this.readPos >= this.bufLimit) {
                fillBuffer();
            }
            for (int i = this.readPos; i != this.bufLimit; i++) {
                if (this.buffer[i] == (byte) 10) {
                    // The i == readPos test keeps the CR check inside the current line. For
                    // "ab\r\n" with readPos 0, the LF is at 3 and byte 2 is CR, so end is 2 and
                    // the line is "ab"; a bare "\n" gives "".
                    int end = (i == this.readPos || this.buffer[i - 1] != (byte) 13) ? i : i - 1;
                    String line = new String(this.buffer, this.readPos, end - this.readPos, this.charset.name());
                    this.readPos = i + 1;
                    return line;
                }
            }
            // The line spans more than one buffer fill; collect it piece by piece.
            ByteArrayOutputStream lineBytes = new ByteArrayOutputStream((this.bufLimit - this.readPos) + 80) {
                @Override
                public final String toString() {
                    // Drop a trailing carriage return.
                    int length;
                    // A CR before an LF may have been copied in from the previous fill, so it is
                    // trimmed here on the collected bytes rather than in the scan loop.
                    if (this.count <= 0 || this.buf[this.count - 1] != (byte) 13) {
                        length = this.count;
                    } else {
                        length = this.count - 1;
                    }
                    try {
                        return new String(this.buf, 0, length, LineReader.this.charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e);
                    }
                }
            };
            while (true) {
                // Nothing from readPos to the end of the fill holds an LF, so all of it belongs to
                // the current line.
                lineBytes.write(this.buffer, this.readPos, this.bufLimit - this.readPos);
                this.bufLimit = -1;
                // fillBuffer resets readPos to 0. If the stream ends first, its EOFException
                // propagates and the bytes gathered so far are not returned.
                fillBuffer();
                for (int i = this.readPos; i != this.bufLimit; i++) {
                    if (this.buffer[i] == (byte) 10) {
                        // An LF as the first byte of a fill adds nothing, so the zero-length write
                        // is skipped.
                        if (i != this.readPos) {
                            lineBytes.write(this.buffer, this.readPos, i - this.readPos);
                        }
                        this.readPos = i + 1;
                        return lineBytes.toString();
                    }
                }
            }
        }
    }

    private void fillBuffer() throws IOException {
        int read = this.source.read(this.buffer, 0, this.buffer.length);
        if (read == -1) {
            throw new EOFException();
        }
        this.readPos = 0;
        this.bufLimit = read;
    }
}
