/*
 * Single-method source that returns a StatPayload each time it is asked.
 */
package com.ralleren.stat;

public interface ConfigProvider {
    StatPayload getConfig();
}
