/*
 * Moves the app from foreground to background with one transfer task registered as active, then
 * checks the unread-transfer notification. Stopping the only activity starts
 * UnreadMessageNotificationService, which posts one notification whose text counts tasks. A state
 * change on the task then updates that text, and starting the activity again removes the
 * notification. The task lives in LinkedTaskManager's shared map, which tearDown empties for later
 * tests.
 */
package com.ai.vshare.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.dorrorex.model.TransportTask;
import com.dorrorex.transport.LinkedTaskManager;
import com.dorrorex.util.AppContextHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MeUnreadNotificationTest {
    private TransportTask task;

    @After
    public void tearDown() {
        LinkedTaskManager.getInstance().activeTasks.clear();
    }

    @Test
    public void transfersInFlightShowANotificationWhileInBackground() {
        VShareApplication app = (VShareApplication) RuntimeEnvironment.getApplication();
        // The service and the task manager read the application through this static holder, so it
        // is set before anything else runs.
        AppContextHolder.context = app;
        task = new TransportTask();
        task.direction = 1;
        task.state = 2;
        // Registered under its own id, this task is what the service counts; with state 2 the
        // expected text below is formatted with 0 and 1.
        LinkedTaskManager.getInstance().activeTasks.put(task.getTaskId(), task);

        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Pausing and stopping the only activity sends the app to the background, and that is what
        // starts the service.
        screen.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UnreadMessageNotificationService.class.getName(), started.getComponent().getClassName());

        // Robolectric records the start without running the service, so the test builds and
        // creates it here to post the notification.
        ServiceController<UnreadMessageNotificationService> service = Robolectric.buildService(UnreadMessageNotificationService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.fk, 0, 1), shadowOf(shown).getContentText().toString().trim());

        task.state = 0;
        // Setting the state to 0 and notifying the manager makes the service rewrite its
        // notification, now formatted with 1 and 1 and carrying R.string.n7 as its info text.
        LinkedTaskManager.getInstance().notifyTaskStateChanged(2, task.getTaskId(), false);
        shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.fk, 1, 1), shadowOf(shown).getContentText().toString().trim());
        assertEquals(app.getString(R.string.n7), shown.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());

        // Returning to the foreground cancels the notification.
        screen.start();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        service.destroy();
    }
}
