/*
 * Builds the list of transfer tasks shown for one peer session, either from the stored records for
 * sessionId or from the live tasks in LinkedTaskManager, and hands it to ResultCallback from a
 * background thread. loadFiles picks the source. The pool path first deletes stored records in
 * state 5; then, when the connected peer is this session, it merges the remaining records into the
 * live task maps and reads the live tasks back. The worker-thread path reads either source without
 * touching stored records. Both paths pass the list through loadImageSizes, which fills photo
 * ratios and base names, and sort it by ascending timestamp before delivery.
 */
package com.ai.vshare.home.session;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.ai.vshare.concurrent.ThreadPools;
import com.dorrorex.SwofManager;
import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.model.TransportTask;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Loads file records according to context (active vs. historical sessions).
 */
final class SessionFileLoader {
    /**
     * Peer id of the session. It is matched against the connected remote device's utdid to choose
     * live tasks, passed to getTransfersByUid, and required to equal each live task's utdid in
     * removeForeignItems.
     */
    String sessionId;
    /**
     * When null, loads still run, including the state-5 deletion, but loadImageSizes, the sort and
     * delivery are all skipped.
     */
    private ResultCallback callback;

    /**
     * onResult is called on the executor or work thread that ran the load, not on the main thread,
     * so implementors must post UI work themselves.
     */
    interface ResultCallback {
        void onResult(ArrayList<TransportTask> items);
    }

    SessionFileLoader(ResultCallback callback, String sessionId) {
        this.sessionId = sessionId;
        this.callback = callback;
    }

    /**
     * Entry point for loading data.
     *
     * @param isAsync           Whether to reload the stored records on the thread pool, deleting those with status 5.
     * @param isCurrentFragment Whether to use the in-memory tasks even when this session is not connected.
     */
    final void loadFiles(boolean isAsync, final boolean isCurrentFragment) {
        if (isAsync) {
            ThreadPools.getCachedExecutor().execute(new Runnable() {
                @Override
                public final void run() {
                    // Any exception thrown during the load, the merge or the callback is caught
                    // below and dropped, and the callback then gets no result for this call.
                    try {
                        ArrayList<CompletedTransportTask> transfersByUid = RecordDbManager.getInstance().getTransfersByUid(sessionId);
                        ArrayList arrayList = new ArrayList();

                        // Records in state 5 are deleted from the database and gathered into a
                        // separate list. They are removed from transfersByUid after the loop
                        // because removing inside a for-each loop over the same ArrayList would
                        // throw ConcurrentModificationException.
                        for (CompletedTransportTask task : transfersByUid) {
                            if (task.state == 5) {
                                arrayList.add(task);
                                RecordDbManager.getInstance().deleteRecord(task.getTaskId());
                            }
                        }

                        if (arrayList.size() > 0) {
                            transfersByUid.removeAll(arrayList);
                        }

                        // isConnected is tested first, so remoteDevice is only read while a peer
                        // is connected.
                        boolean isConnectedSameSession = SwofManager.getInstance().isConnected
                                && SwofManager.getInstance().remoteDevice.utdid.equals(sessionId);

                        if (isConnectedSameSession) {
                            HashMap<Integer, TransportTask> sendTaskMap = LinkedTaskManager.getInstance().getTaskMap(true);
                            HashMap<Integer, TransportTask> receiveTaskMap = LinkedTaskManager.getInstance().getTaskMap(false);

                            // Direction 0 records go to the receive map and direction 1 records to
                            // the send map, keyed by id; records with any other direction are
                            // skipped. A record whose id already has a live task only copies its
                            // timestamp onto that task, so the live object and its state are kept.
                            // For example, a stored receive record with id 7 and timestamp 500
                            // sets receiveTaskMap.get(7).timestamp to 500.
                            for (int i = 0; i < transfersByUid.size(); i++) {
                                TransportTask task2 = transfersByUid.get(i);
                                if (task2.direction == 0) {
                                    // Only put if not already present; preserve the live task object
                                    if (!receiveTaskMap.containsKey(task2.id)) {
                                        receiveTaskMap.put(task2.id, task2);
                                    } else {
                                        receiveTaskMap.get(task2.id).timestamp = task2.timestamp;
                                    }
                                } else if (task2.direction == 1) {
                                    if (!sendTaskMap.containsKey(task2.id)) {
                                        sendTaskMap.put(task2.id, task2);
                                    } else {
                                        sendTaskMap.get(task2.id).timestamp = task2.timestamp;
                                    }
                                }
                            }

                            // Build fresh list from the (now updated) maps
                            ArrayList<TransportTask> result = new ArrayList<>();
                            // The result is rebuilt from LinkedTaskManager's sorted send and
                            // receive lists rather than from the records, with send tasks first;
                            // that order is replaced by the timestamp sort below.
                            result.addAll(LinkedTaskManager.getInstance().getSortedSendTasks());
                            result.addAll(LinkedTaskManager.getInstance().getSortedReceiveTasks());

                            // Live tasks in state 5 are dropped here as well, since the database
                            // cleanup above only covered stored records.
                            removeHiddenItems(result);
                            // Live tasks may belong to other peers, so only those whose utdid
                            // equals sessionId are kept.
                            removeForeignItems(result);

                            if (callback != null) {
                                loadImageSizes(result);
                                // Ascending by timestamp, oldest first: timestamps 300, 100, 200
                                // come out as 100, 200, 300. Equal timestamps keep their relative
                                // order because Collections.sort is stable.
                                Collections.sort(result, new Comparator<TransportTask>() {
                                    @Override
                                    public final int compare(TransportTask o1, TransportTask o2) {
                                        return o1.timestamp < o2.timestamp ? -1 : (o1.timestamp > o2.timestamp ? 1 : 0);
                                    }
                                });
                                callback.onResult(result);
                            }
                        } else {
                            // Not connected to this peer: the records, already selected by uid and
                            // cleaned of state 5, are shown as they are, with no live tasks
                            // merged.
                            ArrayList<TransportTask> result2 = new ArrayList<>();
                            result2.addAll(transfersByUid);
                            if (callback != null) {
                                loadImageSizes(result2);
                                Collections.sort(result2, new Comparator<TransportTask>() {
                                    @Override
                                    public final int compare(TransportTask o1, TransportTask o2) {
                                        return o1.timestamp < o2.timestamp ? -1 : (o1.timestamp > o2.timestamp ? 1 : 0);
                                    }
                                });
                                callback.onResult(result2);
                            }
                        }
                    } catch (Exception e) {
                        // ignore and return
                    }
                }
            });
        } else {
            ThreadUtils.runOnWorkThread(new Runnable() {
                @Override
                public final void run() {
                    // isCurrentFragment forces the live tasks even when no peer or a different
                    // peer is connected; removeForeignItems still limits them to this session's
                    // utdid.
                    if (isCurrentFragment || (SwofManager.getInstance().isConnected
                            && SwofManager.getInstance().remoteDevice.utdid.equals(sessionId))) {
                        ArrayList<TransportTask> result = new ArrayList<>();
                        result.addAll(LinkedTaskManager.getInstance().getSortedSendTasks());
                        result.addAll(LinkedTaskManager.getInstance().getSortedReceiveTasks());
                        // Unlike the pool path, no state-5 filtering is done here, and no stored
                        // records are merged into the live maps.
                        removeForeignItems(result);

                        if (callback != null) {
                            loadImageSizes(result);
                            Collections.sort(result, new Comparator<TransportTask>() {
                                @Override
                                public final int compare(TransportTask o1, TransportTask o2) {
                                    return o1.timestamp < o2.timestamp ? -1 : (o1.timestamp > o2.timestamp ? 1 : 0);
                                }
                            });
                            callback.onResult(result);
                        }
                    } else {
                        // Stored records are used unchanged, including any in state 5, since this
                        // path does not delete them; each CompletedTransportTask is added as a
                        // TransportTask.
                        ArrayList<CompletedTransportTask> transfersByUid3 = RecordDbManager.getInstance().getTransfersByUid(sessionId);
                        ArrayList<TransportTask> result4 = new ArrayList<>();
                        for (TransportTask record : transfersByUid3) {
                            result4.add(record);
                        }

                        if (callback != null) {
                            loadImageSizes(result4);
                            Collections.sort(result4, new Comparator<TransportTask>() {
                                @Override
                                public final int compare(TransportTask o1, TransportTask o2) {
                                    return o1.timestamp < o2.timestamp ? -1 : (o1.timestamp > o2.timestamp ? 1 : 0);
                                }
                            });
                            callback.onResult(result4);
                        }
                    }
                }
            });
        }
    }

    /**
     * Computes and stores the aspect ratio of photos, and fills in the base name of each item.
     */
    private static void loadImageSizes(ArrayList<TransportTask> items) {
        if (items.size() != 0) {
            for (int i = 0; i < items.size(); i++) {
                TransportTask item = items.get(i);

                // Only items of fileType 5 get a ratio, but every item still gets baseName at the
                // end of the loop.
                if (item.fileType == 5) {
                    // Only decode bounds if not yet computed
                    if (item.widthHeightRatio == 0.0) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // With inJustDecodeBounds set, decodeFile only reads the image header and
                        // fills outWidth and outHeight without allocating a bitmap.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(item.filePath, options);
                        // The ratio is width over height, computed in float: a 4000 by 3000 image
                        // gives 1.333, and a 3000 by 4000 image gives 0.75.
                        item.widthHeightRatio = options.outWidth * 1.0f / options.outHeight;

                        // The live task with the same id gets the same ratio; it comes from the
                        // send map for direction 1 and from the receive map otherwise. The record
                        // is also saved, so later loads of either find a non-zero ratio and skip
                        // decoding.
                        TransportTask liveTask;
                        if (item.direction == 1) {
                            liveTask = LinkedTaskManager.getInstance().getSendTask(item.id);
                        } else {
                            liveTask = LinkedTaskManager.getInstance().getReceiveTask(item.id);
                        }
                        if (liveTask != null) {
                            liveTask.widthHeightRatio = item.widthHeightRatio;
                        }
                        RecordDbManager.getInstance().saveTransferAsync(item);
                    }

                    if (item.fileType == 5) {
                        try {
                            // The EXIF orientation is read on every load, even when the ratio was
                            // already stored. A ratio above 1 with a 90 or 270 degree rotation is
                            // inverted, so 1.333 becomes 0.75; a ratio of 1 or less is left alone.
                            // If the file cannot be read, the IOException is dropped and the ratio
                            // stays as decoded or stored.
                            ExifInterface exifInterface = new ExifInterface(item.filePath);
                            int orientation =
                                    exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                            ExifInterface.ORIENTATION_NORMAL);
                            // Invert the ratio if the image is rotated by 90 or 270 degrees
                            if (item.widthHeightRatio > 1.0
                                    && (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)) {
                                item.widthHeightRatio = 1.0 / item.widthHeightRatio;
                            }
                        } catch (IOException e) {
                        }
                    }
                }
                // baseName comes from stripExtension on fileName and is set for every item, photo
                // or not.
                item.baseName = FileUtils.stripExtension(item.fileName);
            }
        }
    }

    /**
     * Removes tasks with status 5.
     */
    private static void removeHiddenItems(ArrayList<TransportTask> items) {
        // Matching tasks are gathered first and removed in one removeAll after the loop, so the
        // list is not modified during the for-each iteration.
        ArrayList<TransportTask> remove = new ArrayList<>();

        for (TransportTask task : items) {
            if (task.state == 5) {
                remove.add(task);
            }
        }

        if (remove.size() > 0) {
            items.removeAll(remove);
        }
    }

    /**
     * Filters out files that do not belong to this session.
     */
    private void removeForeignItems(ArrayList<TransportTask> items) {
        // Same collect-then-removeAll pattern as removeHiddenItems, for the same reason.
        ArrayList<TransportTask> remove = new ArrayList<>();
        for (TransportTask task : items) {
            // Tasks with no peer id are always dropped, so only tasks with this session's peer are
            // shown.
            if (task.utdid == null || !sessionId.equals(task.utdid)) {
                remove.add(task);
            }
        }
        if (remove.size() > 0) {
            items.removeAll(remove);
        }
    }
}
