/*
 * Delivers sharing events to registered listeners on the main thread. Each listener kind lives in
 * its own static copy-on-write collection. Each notify method posts a Runnable to one main-Looper
 * Handler, so callbacks run on the UI thread whatever thread called, and in the order the notify
 * calls were made. TransferCallback listeners get connection, device and progress events,
 * TaskListener listeners get per-file and count events, RefreshListener listeners get refresh
 * signals, and SelectionListener listeners get the chosen user. A collection is read only when its
 * Runnable runs, so a listener added between posting and running still gets that event.
 */
package com.dorrorex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.dorrorex.listener.RefreshListener;
import com.dorrorex.listener.SelectionListener;
import com.dorrorex.listener.TaskListener;
import com.dorrorex.listener.TransferCallback;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.PeerInfo;
import com.dorrorex.model.UserInfo;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A singleton whose listener collections are static, so they are shared no matter how the instance
 * is obtained.
 */
public final class ShareEventDispatcher {
    private static ShareEventDispatcher instance;
    /**
     * Bound to the main Looper explicitly, so the dispatcher can be created and called from any
     * thread. The Handler queue is first-in first-out, which keeps every event kind in call order.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sets, so adding the same listener twice still delivers each event to it once.
     */
    private static CopyOnWriteArraySet<TransferCallback> transferListeners = new CopyOnWriteArraySet();
    private static CopyOnWriteArraySet<RefreshListener> completionListeners = new CopyOnWriteArraySet();
    /**
     * A list, so a listener added twice is notified twice; removeProgressListener takes out one
     * entry, clearProgressListeners all.
     */
    private static CopyOnWriteArrayList<TaskListener> progressListeners = new CopyOnWriteArrayList();
    private static CopyOnWriteArraySet<Object> objectListeners = new CopyOnWriteArraySet();
    private static CopyOnWriteArraySet<SelectionListener> messageListeners = new CopyOnWriteArraySet();

    /**
     * Returns the object built when InstanceHolder is first loaded. Class initialization runs that
     * construction once even when the first calls race. The unsynchronized copy into instance can
     * only ever store that same object.
     */
    public static ShareEventDispatcher getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    /**
     * Holder class, so the dispatcher is built lazily on the first getInstance call.
     */
    private static final class InstanceHolder {
        public static final ShareEventDispatcher instance = new ShareEventDispatcher();
    }

    /**
     * Synchronized on the singleton, so adding, removing, clearing and posting are serialized with
     * each other. The listeners themselves run later on the main thread, outside this lock.
     */
    public final synchronized void addProgressListener(TaskListener taskListener) {
        progressListeners.add(taskListener);
    }

    public final synchronized void removeProgressListener(TaskListener taskListener) {
        progressListeners.remove(taskListener);
    }

    public final synchronized void clearProgressListeners() {
        progressListeners.clear();
    }

    public final synchronized void addTransferListener(TransferCallback transferListener) {
        transferListeners.add(transferListener);
    }

    public final synchronized void removeTransferListener(TransferCallback transferListener) {
        transferListeners.remove(transferListener);
    }

    public final synchronized void addCompletionListener(RefreshListener completeListener) {
        completionListeners.add(completeListener);
    }

    public final synchronized void removeCompletionListener(RefreshListener completeListener) {
        completionListeners.remove(completeListener);
    }

    public final synchronized void clearTransferListeners() {
        transferListeners.clear();
    }

    /**
     * Calls onFinished on each transfer listener.
     */
    public final synchronized void notifyStateReset() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // The size check only skips making an iterator; iterating an empty set would also
                // do nothing. Iteration walks a snapshot, so a listener may remove itself during
                // its callback.
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onFinished();
                    }
                }
            }
        });
    }

    /**
     * peersMap is not copied here, so listeners read its contents as they are when the Runnable
     * runs, not when this was called.
     */
    public final synchronized void notifyTransferStateChanged(final boolean cleared, final String deviceId, final Map<String, PeerInfo> peersMap) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onDeviceStatus(cleared, deviceId, peersMap);
                    }
                }
            }
        });
    }

    /**
     * Same arguments as notifyTransferStateChanged but calls onDeviceFilesUpdated instead of
     * onDeviceStatus.
     */
    public final synchronized void notifyTransferStateUpdated(final boolean cleared, final String deviceId, final Map<String, PeerInfo> peersMap) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onDeviceFilesUpdated(cleared, deviceId, peersMap);
                    }
                }
            }
        });
    }

    /**
     * Hands the whole peer map to onFilesLoaded on each transfer listener.
     */
    public final synchronized void notifyTransferListChanged(final Map<String, PeerInfo> peersMap) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onFilesLoaded(peersMap);
                    }
                }
            }
        });
    }

    /**
     * Forwards all three values, in order, to onConnectionResult.
     */
    public final synchronized void notifyTransferEvent(final boolean installedFlag,
                                                       final int event, final String message) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onConnectionResult(installedFlag, event, message);
                    }
                }
            }
        });
    }

    /**
     * info is dereferenced inside the Runnable, so a null info throws on the main thread when the
     * post runs, not in the caller. fileName is not passed on.
     */
    public final synchronized void notifyFileReceived(final boolean state, final String fileName, final FileInfo info, final boolean isComplete) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.progressListeners.size() != 0) {
                    for (TaskListener fileInfoChangeListener : ShareEventDispatcher.progressListeners) {
                        fileInfoChangeListener.onItemChanged(state, info.id, info, isComplete);
                    }
                }
            }
        });
    }

    /**
     * Passes successFlag, progress and delta to onSpeedUpdate; message is not passed on.
     */
    public final synchronized void notifyProgressUpdate(final boolean successFlag, final int progress, final String message, final float delta) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.progressListeners.size() != 0) {
                    for (TaskListener taskListener : ShareEventDispatcher.progressListeners) {
                        taskListener.onSpeedUpdate(successFlag, progress, delta);
                    }
                }
            }
        });
    }

    /**
     * Calls onToggle with isConnected, selectedCount and installFlag; deviceId is not passed on.
     */
    public final synchronized void notifyStatusChanged(final boolean isConnected, final int selectedCount, final String deviceId, final boolean installFlag) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.progressListeners.size() != 0) {
                    for (TaskListener taskListener : ShareEventDispatcher.progressListeners) {
                        taskListener.onToggle(isConnected, selectedCount, installFlag);
                    }
                }
            }
        });
    }

    /**
     * onItemResult gets debug, totalEnabled, errorCode, devId and requiresPermission in that
     * order; msg is not passed on.
     */
    public final synchronized void notifyErrorDetail(final boolean debug, final int totalEnabled, final String msg, final int errorCode, final String devId, final boolean requiresPermission) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.progressListeners.size() != 0) {
                    for (TaskListener taskListener : ShareEventDispatcher.progressListeners) {
                        taskListener.onItemResult(debug, totalEnabled, errorCode, devId, requiresPermission);
                    }
                }
            }
        });
    }

    /**
     * Calls onCountUpdate with the previous count before the current one.
     */
    public final synchronized void notifyCountChanged(final boolean granted, final int previousCount, final int currentCount) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.progressListeners.size() != 0) {
                    for (TaskListener taskListener : ShareEventDispatcher.progressListeners) {
                        taskListener.onCountUpdate(granted, previousCount, currentCount);
                    }
                }
            }
        });
    }

    /**
     * Forwards the single value to onStateChanged.
     */
    public final synchronized void notifyProgress(final int progressValue) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onStateChanged(progressValue);
                    }
                }
            }
        });
    }

    /**
     * Forwards the two bounds to onProgress, lower first.
     */
    public final synchronized void notifyRangeChanged(final int lower, final int upper) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onProgress(lower, upper);
                    }
                }
            }
        });
    }

    /**
     * Forwards all four arguments unchanged to onFileStatus.
     */
    public final synchronized void notifyTaskFailed(final int position, final int previousIndex, final int currentIndex, final String itemName) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onFileStatus(position, previousIndex, currentIndex, itemName);
                    }
                }
            }
        });
    }

    /**
     * Calls onEnabledChanged on each transfer listener.
     */
    public final synchronized void notifyConnectionChanged(final boolean enabled) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.transferListeners.size() != 0) {
                    for (TransferCallback transferCallback : ShareEventDispatcher.transferListeners) {
                        transferCallback.onEnabledChanged(enabled);
                    }
                }
            }
        });
    }

    /**
     * Goes only to the completion set, which has its own add and remove methods.
     */
    public final synchronized void notifyCompletionReached() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.completionListeners.size() != 0) {
                    for (RefreshListener completionListener : ShareEventDispatcher.completionListeners) {
                        completionListener.onRefresh();
                    }
                }
            }
        });
    }

    public final synchronized void notifyBitmapReady(final Bitmap bitmapImage) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.objectListeners.size() != 0) {
                    for (Object o : ShareEventDispatcher.objectListeners) {
                    }
                }
            }
        });
    }

    /**
     * Message listeners are a set, so duplicate registration has no effect.
     */
    public final synchronized void addMessageListener(SelectionListener selectionListener) {
        messageListeners.add(selectionListener);
    }

    public final synchronized void removeMessageListener(SelectionListener selectionListener) {
        messageListeners.remove(selectionListener);
    }

    /**
     * Calls onItemSelected on each message listener with the same item object.
     */
    public final synchronized void notifyMessage(final UserInfo item) {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                if (ShareEventDispatcher.messageListeners.size() != 0) {
                    for (SelectionListener selectionListener : ShareEventDispatcher.messageListeners) {
                        selectionListener.onItemSelected(item);
                    }
                }
            }
        });
    }
}
