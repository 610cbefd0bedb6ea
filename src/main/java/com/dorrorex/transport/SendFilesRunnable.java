/*
 * Re-sends chosen send tasks as one new session in the background. It looks them up in the
 * manager's sendTasks and applies the given linkState. Listeners get code 4 for each task. The
 * tasks are announced in one file-list message under a fresh time-based session id, then each goes
 * to SwofManager without a file list.
 */
package com.dorrorex.transport;

import com.dorrorex.SwofManager;
import com.dorrorex.model.FileInfo;
import com.dorrorex.model.TransportTask;

import java.util.ArrayList;

final class SendFilesRunnable implements Runnable {

    final LinkedTaskManager manager;
    final int[] taskIds;
    /**
     * Holds the value resume passes as resumeState.
     */
    final int linkState;
    final String userName;
    
    SendFilesRunnable(LinkedTaskManager manager, int[] taskIds, int linkState, String userName) {
        this.manager = manager;
        this.taskIds = taskIds;
        this.linkState = linkState;
        this.userName = userName;
    }

    @Override
    public final void run() {
        ArrayList<TransportTask> tasks = new ArrayList<>();
        for (int i = 0; i < taskIds.length; i++) {
            TransportTask task = manager.sendTasks.get(taskIds[i]);
            if (task != null) {
                tasks.add(task);
            }
        }
        int size = tasks.size();
        if (size > 0) {
            String session = System.currentTimeMillis() + "";
            ArrayList<FileInfo> list = new ArrayList<>();
            System.currentTimeMillis();
            for (int i = 0; i < size; i++) {
                TransportTask task = tasks.get(i);
                task.linkState = linkState;
                LinkedTaskManager.getInstance();
                list.add(LinkedTaskManager.toFileInfo(task));
                // A task found again by its id ends with linkState 2 and state 3, overriding the
                // value set just above.
                TransportTask localTask = LinkedTaskManager.getInstance().getSendTask(task.id);
                if (localTask != null) {
                    localTask.linkState = 2;
                    localTask.state = 3;
                }
                manager.notifyTaskStateChanged(4, task.id, false);
            }
            LinkedTaskManager.getInstance();
            LinkedTaskManager.sendFiles(list, session, this.userName);
            for (int i = 0; i < size; i++) {
                TransportTask task = tasks.get(i);
                SwofManager.getInstance().sendTransportTask(task, null);
            }
        }
    }
}
