/*
 * Receives an integer code and a message when an upload fails.
 */
package com.ralleren.stat;

public interface UploadCallback {
    void onError(int code, String error);
}
