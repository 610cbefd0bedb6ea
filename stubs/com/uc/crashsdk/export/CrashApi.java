// Stand-in for the crash SDK (package com.uc.crashsdk), which no public repository serves.
// It keeps the one call the app makes: createInstanceEx installs an uncaught-exception handler that
// writes the stack trace to the logs folder named in the bundle ("mLogsBackupPathName"), then hands
// the exception on to the previous handler.
package com.uc.crashsdk.export;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final class CrashApi {

    private static CrashApi instance;

    private final String appId;
    private final File logDir;

    private CrashApi(String appId, File logDir) {
        this.appId = appId;
        this.logDir = logDir;
    }

    public static synchronized CrashApi createInstanceEx(Context context, String appId, boolean debug, Bundle bundle) {
        if (instance != null) {
            return instance;
        }
        String path = bundle != null ? bundle.getString("mLogsBackupPathName") : null;
        instance = new CrashApi(appId, path != null ? new File(path) : null);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                instance.writeLog(thread, error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
        return instance;
    }

    public static CrashApi getInstance() {
        return instance;
    }

    void writeLog(Thread thread, Throwable error) {
        if (logDir == null || (!logDir.isDirectory() && !logDir.mkdirs())) {
            return;
        }
        File file = new File(logDir, appId + "_" + System.currentTimeMillis() + ".log");
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("thread: " + thread.getName());
            error.printStackTrace(out);
        } catch (Exception ignored) {
        }
    }
}
