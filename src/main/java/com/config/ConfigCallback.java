package com.config;

/**
 * Callback the host app hands to the share SDK with its config (SdkConfig.callback).
 */
public interface ConfigCallback {
}
