/*
 * Saves transfer tasks through RecordDbManager and reads them back. It covers the transfer table,
 * queried by peer id, and the record table, queried by direction. Writes are posted to the
 * manager's database thread, so each test calls drain() before it reads. setUp sets the static
 * application holder first, because the helper and the manager read it.
 */
package com.dorrorex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ai.vshare.home.share.views.ShareTestStorage;
import com.dorrorex.model.CompletedTransportTask;
import com.dorrorex.model.TransportTask;
import com.dorrorex.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CoreRecordDbTest {
    private RecordDbManager db;

    @Before
    public void setUp() {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        db = RecordDbManager.getInstance();
        // the singleton outlives one test's application: bind its helper to this one
        db.dbHelper = new RecordDatabaseHelper();
    }

    /** Waits until the records database thread has run everything posted to it so far. */
    public static void drain() throws InterruptedException {
        // A Handler runs posted work in order on its thread, so when this latch opens every
        // earlier post has run; the ten-second limit bounds the wait if the thread is stuck.
        CountDownLatch latch = new CountDownLatch(1);
        RecordDbManager.getInstance().handler.post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /**
     * Builds a finished task (progress 1.0) whose values differ from the defaults, so each field
     * can be checked after the read.
     */
    private static TransportTask task(File file, String peer) {
        TransportTask task = new TransportTask();
        task.fileName = "clip";
        task.filePath = file.getAbsolutePath();
        task.fileType = 2;
        task.direction = 1;
        task.utdid = peer;
        task.state = 0;
        task.progress = 1.0f;
        task.duration = 1500;
        task.widthHeightRatio = 1.5d;
        return task;
    }

    @Test
    public void transferSavedIsReadBackForItsPeer() throws Exception {
        File file = ShareTestStorage.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4"), 2048);
        TransportTask sent = task(file, "peer-1");
        sent.fileSize = 2048;
        db.saveTransferAsync(sent);
        // A second transfer for peer-2, with a path that does not exist, must not appear in
        // peer-1's list.
        db.saveTransferAsync(task(new File("/nowhere/x.mp4"), "peer-2"));
        drain();

        ArrayList<CompletedTransportTask> list = db.getTransfersByUid("peer-1");
        assertEquals(1, list.size());
        CompletedTransportTask back = list.get(0);
        assertEquals(sent.getTaskId(), back.id);
        assertEquals("clip", back.fileName);
        assertEquals(file.getAbsolutePath(), back.filePath);
        assertEquals(2048, back.fileSize);
        assertEquals(1, back.direction);
        assertEquals(2, back.fileType);
        assertEquals(1.0f, back.progress, 0f);
        assertEquals(1500, back.duration);
        assertEquals(1.5d, back.widthHeightRatio, 0d);
        assertEquals(sent.timestamp, back.timestamp);
        // exists is true because clip.mp4 was written with 2048 bytes before the save.
        assertTrue(back.exists);
        assertEquals("clip", db.getTransferName(sent.getTaskId()));
    }

    @Test
    public void recordWithoutLengthTakesTheFileSizeAndIsListedByDirection() throws Exception {
        File file = ShareTestStorage.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg"), 300);
        TransportTask received = task(file, "peer-3");
        // Two records share the same file; the second has no peer id, and both are drained before
        // reading.
        db.saveRecord(received);
        TransportTask noPeer = task(file, null);
        db.saveRecord(noPeer);
        drain();

        // Only the record with peer-3 comes back for direction 1; the record without a peer is
        // left out, and direction 0 has no records.
        ArrayList<TransportTask> records = db.getRecordsByType(1);
        assertEquals(1, records.size());
        TransportTask back = records.get(0);
        assertEquals("peer-3", back.utdid);
        // fileSize was never set on this task, so the 300 comes from the file on disk.
        assertEquals(300, back.fileSize);
        assertTrue(back.exists);
        assertEquals(0, db.getRecordsByType(0).size());
    }
}
