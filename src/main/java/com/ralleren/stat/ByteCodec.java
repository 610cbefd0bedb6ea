/*
 * Pairs an encode step and a decode step over byte arrays.
 */
package com.ralleren.stat;

public interface ByteCodec {
    byte[] encode(byte[] origin);

    byte[] decode(byte[] encoded);
}
