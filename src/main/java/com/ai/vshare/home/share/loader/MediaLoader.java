/*
 * Loads transfer tasks for a media list from one of two sources, chosen by the Intent's
 * "data_type" extra: the in-memory send or receive tasks of LinkedTaskManager, or stored records
 * of one type from RecordDbManager. Before delivery, any idle audio or video task without a
 * duration gets one read through a single reused MediaPlayer, and the updated task is saved back.
 * Results are delivered on the main thread, except when live tasks need no duration; then the
 * callback runs on the caller's thread.
 */
package com.ai.vshare.home.share.loader;

import android.content.Intent;
import android.media.MediaPlayer;

import com.dorrorex.database.RecordDbManager;
import com.dorrorex.model.TransportTask;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.transport.LinkedTaskManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Loads media items from task data or database.
 * Fills in missing durations by reading media metadata when needed.
 */
public final class MediaLoader implements DataLoader<TransportTask> {
    int source;  // 1 selects the send tasks, otherwise the receive tasks; also the record type queried

    public MediaLoader(int source) {
        this.source = source;
    }

    @Override
    public final void load(final LoadCallback<TransportTask> callback, final Intent intent) {
        // A null Intent or a missing extra means 1, so only an explicit 0 selects the live tasks.
        int dataType = intent != null ? intent.getIntExtra("data_type", 1) : 1;
        if (dataType == 0) {
            final ArrayList<TransportTask> tasks;

            if (this.source == 1) {
                tasks = LinkedTaskManager.getInstance().getSortedSendTasks();
            } else {
                tasks = LinkedTaskManager.getInstance().getSortedReceiveTasks();
            }

            // Check if any items need duration calculation
            boolean needsDuration = false;
            // A task needs a duration when its duration is zero or negative, its state is 0 and
            // its fileType is 1 or 2. One such task is enough to move the work to a background
            // thread.
            for (TransportTask task : tasks) {
                if (task.duration <= 0 && task.state == 0 && (task.fileType == 2 || task.fileType == 1)) {
                    needsDuration = true;
                    break;
                }
            }

            if ( !needsDuration) {
                // No file needs reading, so the list is delivered at once, on the calling thread.
                callback.onLoaded(tasks, intent);
                return;
            } else {
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public final void run() {
                        if (tasks != null) {
                            // Fill in missing durations by reading media metadata
                            MediaPlayer mediaPlayer = null;
                            Iterator it = tasks.iterator();
                            while (it.hasNext()) {
                                TransportTask task = (TransportTask) it.next();
                                if (task.duration <= 0 && task.state == 0 && (task.fileType == 2 || task.fileType == 1)) {
                                    // One MediaPlayer is created lazily for the first task that
                                    // needs it, reset before each new data source, and released
                                    // once after the loop.
                                    if (mediaPlayer == null) {
                                        mediaPlayer = new MediaPlayer();
                                    }
                                    // A file that fails to open or prepare is skipped and keeps
                                    // its non-positive duration, so it is tried again on the next
                                    // load.
                                    try {
                                        mediaPlayer.reset();
                                        mediaPlayer.setDataSource(task.filePath);
                                        mediaPlayer.prepare();
                                        // getDuration gives milliseconds, and the task is saved so
                                        // the stored record keeps the value.
                                        task.duration = mediaPlayer.getDuration();
                                        RecordDbManager.getInstance().saveRecord(task);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                            }
                        }

                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public final void run() {
                                callback.onLoaded(tasks, intent);
                            }
                        });
                    }
                });
            }

        } else {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public final void run() {
                    // Records are queried by the same source value that chose send or receive
                    // tasks in the other branch.
                    final ArrayList<TransportTask> list = RecordDbManager.getInstance()
                            .getRecordsByType(source);

                    if (list != null) {
                        MediaPlayer mediaPlayer = null;
                        for (TransportTask task : list) {
                            if (task.duration <= 0 &&
                                    task.state == 0 &&
                                    (task.fileType == 2 ||
                                            task.fileType == 1)) {
                                if (mediaPlayer == null) {
                                    mediaPlayer = new MediaPlayer();
                                }

                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(task.filePath);
                                    mediaPlayer.prepare();
                                    task.duration = mediaPlayer.getDuration();
                                    RecordDbManager.getInstance().saveRecord(task);
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                    }

                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            // A null query result becomes onError; otherwise the list, with its
                            // filled durations, goes to onLoaded.
                            if (list != null) {
                                callback.onLoaded(list, intent);
                            } else {
                                callback.onError();
                            }
                        }
                    });
                }
            });
        }
    }
}
