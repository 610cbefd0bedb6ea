/*
 * Single-method listener that receives one integer result code.
 */
package com.ixsavo.client.api;

public interface Callback {
    void onResult(int resultCode);
}
