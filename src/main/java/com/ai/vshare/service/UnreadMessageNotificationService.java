/*
 * Posts and refreshes an ongoing notification that counts sent and received transport tasks while
 * the application is in the background. BackgroundWatcher counts started activities. When that
 * count drops to zero it marks the app as in the background and calls startIfUnread; when an
 * activity starts again it calls cancelNotification. onCreate registers the service with
 * LinkedTaskManager as both batch listener and task listener, and onDestroy removes both. The
 * LinkedTaskManager callbacks feed updateNotification through the shared pendingMessages list.
 * notificationId is static so cancelNotification can clear the notification from any Context
 * without an instance.
 */
package com.ai.vshare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.ai.vshare.home.HomeActivity;
import com.dorrorex.SwofManager;
import com.dorrorex.listener.ListCallback;
import com.dorrorex.listener.ResultListener;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.TransportTask;
import com.dorrorex.stats.WaLog;
import com.dorrorex.transport.LinkedTaskManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground notification summarising pending transfer records; it runs only while the application
 * is in the background and listens to LinkedTaskManager for new receive batches and task state
 * changes.
 */
public class UnreadMessageNotificationService extends Service implements ResultListener, ListCallback {
    /**
     * Assigned in the static block from the class name's hashCode. String.hashCode is defined by
     * its characters, so every process run posts and cancels under the same id.
     */
    private static final int notificationId;
    /**
     * Set true only after onCreate has registered its listeners and done its first update, and set
     * back to false in onDestroy.
     */
    private static boolean running = false;
    private NotificationManager notificationManager;
    /**
     * The service's own copy of the tasks. It is rebuilt when updateNotification is called with
     * reload true, extended by onListLoaded, and pruned of state 5 records on every update.
     */
    private ArrayList<TransportTask> pendingMessages;

    private static String actionNew;

    public UnreadMessageNotificationService() {
        this.pendingMessages = new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so bindService clients receive no binder and the service lives
        // only through startService.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        LinkedTaskManager.getInstance().batchListeners.add(this);
        LinkedTaskManager.getInstance().addTaskListener(this);
        // The first update reloads from LinkedTaskManager.activeTasks, so the notification
        // reflects records that existed before this service started.
        this.updateNotification(true);
        UnreadMessageNotificationService.running = true;
    }

    /**
     * Starts the service only when LinkedTaskManager has tasks in flight; an IllegalStateException
     * from startService is swallowed, so nothing is started in that case.
     */
    public static void startIfUnread(final Context context) {
        if (LinkedTaskManager.getInstance().activeTasks.size() != 0) {
            final Intent intent = new Intent(context, UnreadMessageNotificationService.class);
            try {
            	// Since Android 8.0 the platform throws IllegalStateException when an app in the
            	// background starts a service, which is the case this catch covers.
            	context.startService(intent);
            } catch (final IllegalStateException ignored) {}
        }
    }

    public static void cancelNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels by the same static id used by notify in updateNotification, so it works
            // whether or not a service instance exists.
            notificationManager.cancel(UnreadMessageNotificationService.notificationId);
        }
        // Calling stopService when the service is not running has no effect, so the notification
        // is cleared in any case.
        context.stopService(new Intent(context, UnreadMessageNotificationService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners must be removed here, or LinkedTaskManager would keep calling into a destroyed
        // service.
        LinkedTaskManager.getInstance().batchListeners.remove(this);
        LinkedTaskManager.getInstance().removeTaskListener(this);
        UnreadMessageNotificationService.running = false;
        // Once this is null, any late updateNotification call skips notify because of the null
        // check before posting.
        this.notificationManager = null;
    }

    /**
     * With reload true the local list is rebuilt from LinkedTaskManager and the method returns early
     * if it is empty; with reload false the current list is used as is, even when empty.
     */
    private void updateNotification(final boolean reload) {
        // inBackground is maintained by BackgroundWatcher. If the app is in the foreground, the
        // service stops itself and posts nothing.
        if (!((VShareApplication) getApplication()).inBackground) {
            stopSelf();
        } else {
            if (reload) {
                this.pendingMessages.clear();
                // activeTasks is a SparseArray, so valueAt walks the tasks in ascending key order.
                SparseArray<TransportTask> records = LinkedTaskManager.getInstance().activeTasks;
                for (int i = 0; i < records.size(); ++i) {
                    this.pendingMessages.add(records.valueAt(i));
                }
                if (this.pendingMessages.size() == 0) {
                    // Returning here leaves any notification already posted unchanged.
                    return;
                }
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.a);
            final long currentTimeMillis = System.currentTimeMillis();
            builder.setWhen(currentTimeMillis);
            builder.setOngoing(true);
            // The label set in the branches below is shown with setContentInfo, not as the content
            // title.
            String title;
            builder.setContentTitle(this.getString(R.string.a7));
            builder.setAutoCancel(false);
            // 5 is DEFAULT_SOUND (1) plus DEFAULT_LIGHTS (4). The built notification's defaults
            // are assigned again to DEFAULT_SOUND further down.
            builder.setDefaults(5);
            builder.setShowWhen(false);
            // Collects the state 5 records so they can be removed after the loop.
            final ArrayList<TransportTask> list = new ArrayList<TransportTask>();
            int sendTotal = 0;
            int sendDone = 0;
            int sendFailed = 0;
            int receiveDone = 0;
            int receiveTotal = 0;
            int receiveFailed = 0;
            // Records in state 5 (cancelled) are dropped from the list after counting; the rest are
            // counted as send (direction 1) or receive, with state 0 counted as done and state 1
            // (LinkedTaskManager.onItemResult) as failed.
            for (final TransportTask record : this.pendingMessages) {
                if (record.state == 5) {
                    list.add(record);
                }
                else {
                    if (record.direction == 1) {
                        ++sendTotal;
                        if (record.state == 0) {
                            ++sendDone;
                        }
                        else if (record.state == 1) {
                            ++sendFailed;
                        }
                    }
                    else {
                        ++receiveTotal;
                        if (record.state == 0) {
                            ++receiveDone;
                        }
                        else if (record.state == 1) {
                            ++receiveFailed;
                        }
                    }
                }
            }
            if (list.size() > 0) {
                // Removal happens after the loop because removing from pendingMessages inside the
                // for-each would throw ConcurrentModificationException.
                this.pendingMessages.removeAll(list);
            }
            // For example, 2 of 2 sends done and 1 of 1 receive done gives true, while 2 of 3
            // sends done gives false. Zero totals also give true, but the empty-text branch below
            // is checked first.
            final boolean allDone = sendTotal == sendDone && receiveTotal == receiveDone;
            final StringBuilder sb = new StringBuilder();
            if (sendTotal > 0) {
                // The trailing space separates the send summary from the receive summary that may
                // follow it.
                sb.append(this.getString(R.string.fk, new Object[] { sendDone, sendTotal })).append(" ");
            }
            if (receiveTotal > 0) {
                sb.append(this.getString(R.string.fj, new Object[] { receiveDone, receiveTotal }));
            }
            builder.setContentText(sb.toString());
            // The text is empty only when there are no counted send or receive records. In that
            // case a fixed content text replaces it.
            if (TextUtils.isEmpty((CharSequence)sb)) {
                title = this.getString(R.string.fi);
                builder.setContentText(this.getString(R.string.ab));
            }
            else if (allDone) {
                title = this.getString(R.string.n7);
            }
            else if (!SwofManager.getInstance().isConnected) {
                title = this.getString(R.string.fh);
            }
            else if (sendFailed > 0 || receiveFailed > 0) {
                title = this.getString(R.string.fl);
            }
            else {
                title = this.getString(R.string.fi);
            }
            builder.setContentInfo(title);
            // Notification priority only exists from API 16, so older devices skip this call.
            if (Build.VERSION.SDK_INT >= 16) {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            // The ticker always uses the same string as the failure label, whatever the counts
            // are.
            final CharSequence text = this.getText(R.string.fl);
            builder.setTicker(text);
            final Intent intent = new Intent((Context) this, (Class) HomeActivity.class);
            intent.putExtra("wa_action", "sys_nfc");
            intent.setPackage(this.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras. Android 12 and later require an explicit mutability flag such as
            // FLAG_IMMUTABLE.
            builder.setContentIntent(PendingIntent.getActivity((Context)this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            final Notification notification = builder.build();
            // Plain assignment replaces the flags the builder set, leaving only FLAG_NO_CLEAR.
            notification.flags = Notification.FLAG_NO_CLEAR;
            notification.defaults = Notification.DEFAULT_SOUND;
            if (this.notificationManager != null) {
                this.notificationManager.notify(UnreadMessageNotificationService.notificationId, notification);
            }
            // Both log events are sent on every posted update, whether or not the list was
            // reloaded.
            final WaLog.Builder viewEvent = new WaLog.Builder();
            viewEvent.logType = "view";
            viewEvent.page = "sys_nfc";
            viewEvent.module = "sn";
            viewEvent.action = "st";
            viewEvent.send();
            final WaLog.Builder updateEvent = new WaLog.Builder();
            updateEvent.logType = "event";
            updateEvent.page = "sys_nfc";
            updateEvent.action = "update";
            updateEvent.send();
        }
    }

    @Override
    public final void onResult(final int state, final int taskId, final boolean isReceiver) {
        // Only states 1, 2 and 3 refresh the notification, and they use the current list without
        // reloading it from LinkedTaskManager.
        if (state == 3 || state == 2 || state == 1) {
            this.updateNotification(false);
        }
    }

    @Override
    public final void onListLoaded(final List<FileInfo> list) {
        if (list != null) {
            for (final FileInfo task : list) {
                // Each new file's receive task is looked up through LinkedTaskManager by its id
                // and appended, without reloading the whole pending list.
                this.pendingMessages.add(LinkedTaskManager.getInstance().getReceiveTask(task.id));
            }
        }
        // The notification is refreshed even when the list is null, using the current
        // pendingMessages.
        this.updateNotification(false);
    }

    /**
     * Keeps VShareApplication.inBackground: the app goes to the background when its last started
     * activity stops, which starts this service if tasks are in flight; coming back cancels the
     * notification and stops it.
     */
    public static final class BackgroundWatcher implements android.app.Application.ActivityLifecycleCallbacks {
        private final VShareApplication application;
        /**
         * Number of activities between onActivityStarted and onActivityStopped across the whole
         * app.
         */
        private int started;

        public BackgroundWatcher(VShareApplication application) {
            this.application = application;
        }

        @Override
        public void onActivityStarted(android.app.Activity activity) {
            // The post-increment compares the old value. Going from 0 to 1 while inBackground is
            // true means the app has come back to the foreground.
            if (started++ == 0 && application.inBackground) {
                application.inBackground = false;
                cancelNotification(application);
            }
        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
            // The pre-decrement compares the new value. Going from 1 to 0 means the last visible
            // activity stopped.
            if (--started == 0) {
                application.inBackground = true;
                startIfUnread(application);
            }
        }

        /**
         * The remaining lifecycle callbacks are not needed to track the started count.
         */
        @Override
        public void onActivityCreated(android.app.Activity activity, android.os.Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(android.app.Activity activity) {
        }

        @Override
        public void onActivityPaused(android.app.Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(android.app.Activity activity) {
        }
    }

    static {
        UnreadMessageNotificationService.actionNew = "action_new";
        notificationId = UnreadMessageNotificationService.class.getName().hashCode();
    }
}
