/*
 * Wraps one Bundle in a final field, stored as passed.
 */
package com.ixsavo.client.api;

import android.os.Bundle;

public final class Payload {
    public final Bundle bundle;

    public Payload(Bundle bundle) {
        this.bundle = bundle;
    }
}
