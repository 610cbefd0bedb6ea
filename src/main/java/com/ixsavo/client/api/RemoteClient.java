/*
 * Declares an abstract client with connect, fetchPayload and setCallback, and leaves their
 * behavior to subclasses; fetchPayload may throw RemoteException. ContextHolder keeps one Context
 * in a final field.
 */
package com.ixsavo.client.api;

import android.content.Context;
import android.os.RemoteException;

public abstract class RemoteClient {

    public static final class ContextHolder {
        public final Context context;

        public ContextHolder(Context context, byte marker) {
            this(context);
        }

        private ContextHolder(Context context) {
            this.context = context;
        }

    }

    public abstract void connect();

    public abstract Payload fetchPayload() throws RemoteException;

    public abstract void setCallback(Callback callback);
}
