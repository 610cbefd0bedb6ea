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
import android.support.v4.app.NotificationCompatBuilder;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ai.vshare.R;
import com.ai.vshare.VShareApplication;
import com.ai.vshare.home.HomeActivity;
import com.dorrorex.b.FileEntry;
import com.dorrorex.b.TransferRecord;
import com.dorrorex.b.TransferTask;
import com.dorrorex.h.RecordListener;
import com.dorrorex.h.TransferStateListener;
import com.dorrorex.i.AppConfig;
import com.dorrorex.q.StatsEvent;
import com.dorrorex.transport.TransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Foreground notification summarising pending transfer records; it runs only while the application
 * is in the background and listens to TransferManager for record and state changes.
 */
public class UnreadMessageNotificationService extends Service implements TransferStateListener, RecordListener {
    private static final int notificationId;
    private static boolean running = false;
    private NotificationManager notificationManager;
    private ArrayList<TransferRecord> pendingMessages;

    private static String actionNew;

    public UnreadMessageNotificationService() {
        this.pendingMessages = new ArrayList<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        TransferManager.getInstance().addRecordListener((RecordListener)this);
        TransferManager.getInstance().addStateListener((TransferStateListener)this);
        // The first update reloads from TransferManager.pendingRecords, so the notification
        // reflects records that existed before this service started.
        this.updateNotification(true);
        UnreadMessageNotificationService.running = true;
    }

    /**
     * Starts the service only when TransferManager has pending records; an IllegalStateException
     * from startService is swallowed, so nothing is started in that case.
     */
    public static void startIfUnread(final Context context) {
        if (TransferManager.getInstance().pendingRecords.size() != 0) {
            final Intent intent = new Intent(context, UnreadMessageNotificationService.class);
            try {
            	context.startService(intent);
            } catch (final IllegalStateException ignored) {}
        }
    }

    /**
     * Cancels the notification and also stops the service, so nothing posts it again afterwards.
     */
    public static void cancelNotification(final Context context) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(UnreadMessageNotificationService.notificationId);
        }
        context.stopService(new Intent(context, UnreadMessageNotificationService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners must be removed here, or TransferManager would keep calling into a destroyed
        // service.
        TransferManager.getInstance().removeRecordListener((RecordListener)this);
        TransferManager.getInstance().removeStateListener((TransferStateListener)this);
        UnreadMessageNotificationService.running = false;
        this.notificationManager = null;
    }

    /**
     * With reload true the local list is rebuilt from TransferManager and the method returns early
     * if it is empty; with reload false the current list is used as is, even when empty.
     */
    private void updateNotification(final boolean reload) {
        // Leaving the background stops the service instead of updating the notification.
        if (!((VShareApplication) getApplication()).inBackground) {
            stopSelf();
        } else {
            if (reload) {
                this.pendingMessages.clear();
                SparseArray<TransferRecord> records = TransferManager.getInstance().pendingRecords;
                for (int i = 0; i < records.size(); ++i) {
                    this.pendingMessages.add(records.valueAt(i));
                }
                if (this.pendingMessages.size() == 0) {
                    return;
                }
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, (byte)0);
            builder.mNotification.icon = R.mipmap.a;
            final long currentTimeMillis = System.currentTimeMillis();
            final Notification whenTarget = builder.mNotification;
            whenTarget.when = currentTimeMillis;
            builder.setFlag(2, true);
            String title;
            builder.c = NotificationCompat.Builder.limitCharSequenceLength(this.getString(R.string.a7));
            builder.setFlag(16, false);
            final Notification defaultsTarget = builder.mNotification;
            defaultsTarget.defaults = 5;
            final Notification flagsTarget = builder.mNotification;
            flagsTarget.flags |= 0x1;
            builder.l = false;
            final ArrayList<TransferRecord> list = new ArrayList<TransferRecord>();
            int sendTotal = 0;
            int sendDone = 0;
            int sendFailed = 0;
            int receiveDone = 0;
            int receiveTotal = 0;
            int receiveFailed = 0;
            // Records in state 5 are dropped from the list after counting; the rest are counted as
            // send (direction 1) or receive, with state 0 counted as done and state 2 as failed.
            for (final TransferRecord record : this.pendingMessages) {
                if (record.state == 5) {
                    list.add(record);
                }
                else {
                    if (record.direction == 1) {
                        ++sendTotal;
                        if (record.state == 0) {
                            ++sendDone;
                        }
                        else if (record.state == 2) {
                            ++sendFailed;
                        }
                    }
                    else {
                        ++receiveTotal;
                        if (record.state == 0) {
                            ++receiveDone;
                        }
                        else if (record.state == 2) {
                            ++receiveFailed;
                        }
                    }
                }
            }
            if (list.size() > 0) {
                this.pendingMessages.removeAll(list);
            }
            // True also when there are no records at all (0 == 0); the empty text branch below is
            // checked first, so that case takes the R.string.fi title.
            final boolean allDone = sendTotal == sendDone && receiveTotal == receiveDone;
            final StringBuilder sb = new StringBuilder();
            // Example: 2 of 3 sends done and 1 of 1 receive done gives the fk text with (2, 3), a
            // space, then the fj text with (1, 1).
            if (sendTotal > 0) {
                sb.append(this.getString(R.string.fk, new Object[] { sendDone, sendTotal })).append(" ");
            }
            if (receiveTotal > 0) {
                sb.append(this.getString(R.string.fj, new Object[] { receiveDone, receiveTotal }));
            }
            builder.a(sb.toString());
            // Title priority: nothing counted, all done, disconnected, any failure, otherwise in
            // progress.
            if (TextUtils.isEmpty((CharSequence)sb)) {
                title = this.getString(R.string.fi);
                builder.a(this.getString(R.string.ab));
            }
            else if (allDone) {
                title = this.getString(R.string.n7);
            }
            else if (!AppConfig.getInstance().connected) {
                title = this.getString(R.string.fh);
            }
            else if (sendFailed > 0 || receiveFailed > 0) {
                title = this.getString(R.string.fl);
            }
            else {
                title = this.getString(R.string.fi);
            }
            builder.i = NotificationCompat.Builder.limitCharSequenceLength(title);
            if (Build.VERSION.SDK_INT >= 16) {
                builder.k = 2;
            }
            final CharSequence text = this.getText(R.string.fl);
            builder.mNotification.tickerText = NotificationCompat.Builder.limitCharSequenceLength(text);
            final Intent intent = new Intent((Context) this, (Class) HomeActivity.class);
            intent.setAction(HomeActivity.ACTION_OPEN);
            intent.putExtra(HomeActivity.EXTRA_TAB, 0);
            intent.putExtra("wa_action", "sys_nfc");
            intent.setPackage(this.getPackageName());
            builder.e = PendingIntent.getActivity((Context)this, 0, intent, 134217728);
            // The flags and defaults set on the builder are overwritten on the built notification,
            // so these two assignments are the ones that take effect.
            final Notification notification = new NotificationCompatBuilder(builder).build();
            notification.flags = 32;
            notification.defaults = 1;
            if (this.notificationManager != null) {
                this.notificationManager.notify(UnreadMessageNotificationService.notificationId, notification);
            }
            // Both stats events are sent on every update, not only the first one.
            final StatsEvent.Builder viewEvent = new StatsEvent.Builder();
            viewEvent.category = "view";
            viewEvent.page = "sys_nfc";
            viewEvent.module = "sn";
            viewEvent.action = "st";
            viewEvent.commit();
            final StatsEvent.Builder updateEvent = new StatsEvent.Builder();
            updateEvent.category = "event";
            updateEvent.page = "sys_nfc";
            updateEvent.action = "update";
            updateEvent.commit();
        }
    }

    @Override
    public final void onStateChanged(final int state, final int progress, final FileEntry fileEntry, final boolean changed) {
        // Only state codes 1, 2 and 3 refresh the notification; other state changes are ignored.
        if (state == 3 || state == 2 || state == 1) {
            this.updateNotification(false);
        }
    }

    @Override
    public final void onRecordsAdded(final List<TransferTask> list) {
        if (list != null) {
            for (final TransferTask task : list) {
                // Each new task is looked up through TransferManager.getRecord by its id and
                // appended, without reloading the whole pending list.
                this.pendingMessages.add(TransferManager.getInstance().getRecord(task.id));
            }
        }
        this.updateNotification(false);
    }

    static {
        UnreadMessageNotificationService.actionNew = "action_new";
        // The id comes from the class name hash, so it stays the same for every instance and the
        // static cancelNotification can target it.
        notificationId = UnreadMessageNotificationService.class.getName().hashCode();
    }
}
