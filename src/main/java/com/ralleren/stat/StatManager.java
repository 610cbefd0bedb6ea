/*
 * Counts analytics events in memory, stores them as encoded files and uploads them, with the work
 * posted to a single background handler thread. addLog posts each entry to that thread. There it
 * joins the EventCache and either calls flushCache at once or pushes back a delayed flush.
 * flushCache turns the counts into text lines, encodes them through the LogFileStore and clears
 * the cache only after the write succeeds. upload checks the stored upload time and the network,
 * flushes, loads the stored files and passes them to HttpUploader; this object is its
 * UploadListener, so results come back through onUploaded or onUploadError. DiagnosticLogger
 * records counters, failures and id logs, gated by its enabled flag and by config.monitorEnabled.
 */
package com.ralleren.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.ralleren.stat2.HttpUploader;
import com.ralleren.stat2.LogFileStore;
import com.ralleren.stat2.EventCache;
import com.ralleren.stat2.StatDebug;
import com.ralleren.stat2.StatUtils;
import com.talrabex.monitor.DiagnosticLogger;
import com.talrabex.monitor.LogFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class StatManager implements StatReporter, HttpUploader.UploadListener {
    /**
     * Starts as the bare thread name; the constructor later joins config.name onto it, after the
     * HandlerThread has already been created.
     */
    private String statName = "RalleRenStatManager";
    Context context;
    /**
     * Kept as one shared instance so that removeCallbacks in addLog can cancel the pending delayed
     * flush before a new one is scheduled.
     */
    final Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            StatManager.this.flushCache();
        }
    };
    /**
     * Bound to the looper of the HandlerThread started in the constructor, so the posted addLog
     * and upload tasks and the delayed flushTask run one at a time, in posting order.
     */
    Handler handler;
    StatConfig config;
    EventCache eventCache;
    LogFileStore fileStore;
    HttpUploader uploader;
    DiagnosticLogger logger;

    /**
     * Validates the config before any state is set. Every failing check overwrites msg, so only
     * the last failing check is reported: with both an empty name and an empty appId, the
     * exception says "appid invalid". On success the constructor returns early; otherwise it
     * throws and no thread is started.
     */
    public StatManager(Context context, StatConfig config) {
        String msg = "";
        if (TextUtils.isEmpty(config.name)) {
            msg = "config name invalid";
        }
        if (config.codec == null) {
            msg = "encrypt invalid";
        }
        if (TextUtils.isEmpty(config.requestHost)) {
            msg = "host invalid";
        }
        if (TextUtils.isEmpty(config.ltValue)) {
            msg = "lt value invalid";
        }
        if (TextUtils.isEmpty(config.appId)) {
            msg = "appid invalid";
        }
        // dataSource and suffix must be both present or both absent; either mismatch fails
        // construction.
        if (config.dataSource == null && !TextUtils.isEmpty(config.suffix)) {
            msg = "upload encryptor null but encrypt name is exist";
        }
        if (config.dataSource != null && TextUtils.isEmpty(config.suffix)) {
            msg = "upload encryptor exist but encrypt name empty";
        }
        if (TextUtils.isEmpty(msg)) {
            this.context = context;
            this.config = config;
            // The thread is named before joinName runs, so it keeps the bare "RalleRenStatManager"
            // name.
            HandlerThread handlerThread = new HandlerThread(this.statName, 0);
            handlerThread.start();
            this.handler = new Handler(handlerThread.getLooper());
            this.statName = StatUtils.combine(this.statName, config.name);
            this.eventCache = new EventCache(config.name);
            this.fileStore = new LogFileStore(this.context, config.name, config.retentionTime, config.codec);
            this.uploader = new HttpUploader(config.name, config.ltValue, config.requestHost, config.appId, config.extraInfo, config.getParams(), config.configProvider, config.dataSource, config.suffix, this);
            this.logger = new DiagnosticLogger(this.context, config.debugMode, config.name);
            DiagnosticLogger diagnosticLogger = this.logger;
            // The init record is written only when the diagnostic logger is enabled; it is
            // formatted, Base64 encoded and saved as a record.
            if (diagnosticLogger.enabled) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("ct", "com/uc/base/a/tnwa");
                hashMap.put("ev_ct", "inner");
                hashMap.put("ev_ac", "init");
                byte[] encoded = Base64.encode(DiagnosticLogger.formatEvent(hashMap).getBytes(), Base64.DEFAULT);
                diagnosticLogger.writer.saveRecord(encoded);
            }
            DiagnosticLogger monitorLogger;
            StringBuilder stringBuilder;
            // Each construction writes a "======" line with the current time to all four id logs,
            // which marks where a new run starts before later ids are appended.
            if (config.monitorEnabled) {
                monitorLogger = this.logger;
                stringBuilder = new StringBuilder("======");
                stringBuilder.append(DiagnosticLogger.now());
                monitorLogger.writer.appendLog("cache_id.log", stringBuilder.toString());
                monitorLogger.writer.appendLog("cache_id_origin.log", "======" + DiagnosticLogger.now());
                monitorLogger = this.logger;
                stringBuilder = new StringBuilder("======");
                stringBuilder.append(DiagnosticLogger.now());
                monitorLogger.writer.appendLog("file_id.log", stringBuilder.toString());
                monitorLogger.writer.appendLog("file_id_origin.log", "======" + DiagnosticLogger.now());
            }
            return;
        }
        throw new RuntimeException(msg);
    }

    @Override
    public final void addLog(final HashMap<String, String> entry) {
        if (isHandlerReady()) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (entry != null && !entry.isEmpty()) {
                        StatManager statManager = StatManager.this;
                        // eventMap is the same object as entry, so the mnt_id and mnt_ts keys
                        // added below also appear in the caller's map and in the record stored in
                        // the cache.
                        HashMap eventMap = entry;
                        DiagnosticLogger diagnosticLogger = statManager.logger;
                        if (diagnosticLogger.enabled) {
                            diagnosticLogger.writer.increaseCount("on_event.log", 1);
                        }
                        if (statManager.config.monitorEnabled) {
                            String idKey = statManager.config.name;
                            SharedPreferences sharedPreferences = statManager.context.getSharedPreferences("monitor", Context.MODE_PRIVATE);
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(idKey);
                            stringBuilder.append("_id");
                            idKey = stringBuilder.toString();
                            // The per-config counter defaults to 0, so the first monitored event
                            // gets mnt_id "1". commit writes synchronously, so the next event on
                            // this thread reads the new value.
                            long nextId = sharedPreferences.getLong(idKey, 0) + 1;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putLong(idKey, nextId);
                            editor.commit();
                            eventMap.put("mnt_id", String.valueOf(nextId));
                            eventMap.put("mnt_ts", StatUtils.currentTime());
                        }
                        statManager.eventCache.addRecord(entry);
                        // Works as a debounce: each new entry cancels the pending flush. The flush
                        // then runs once counts holds cacheSize keys, or flushInterval after the
                        // most recent entry. With cacheSize 10, the entry that brings the map to
                        // ten distinct keys flushes at once.
                        statManager.handler.removeCallbacks(statManager.flushTask);
                        if (statManager.eventCache.counts.size() >= statManager.config.cacheSize) {
                            statManager.flushCache();
                        } else {
                            statManager.handler.postDelayed(statManager.flushTask, statManager.config.flushInterval);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called from flushTask, from addLog and at the start of an upload. With no counts it does
     * nothing. On a failed encode or write the counts stay in the cache, so the next flush retries
     * them together with any newer events. Exceptions are caught and reported as mdl_excpt rather
     * than thrown to the caller.
     */
    final void flushCache() {
        StatManager statManager = this;
        try {
            LogFileStore logFileStore = statManager.fileStore;
            HashMap<String, Integer> counts = statManager.eventCache.getCounts();
            boolean saved;
            if (counts.isEmpty()) {
                saved = false;
            } else {
                String time = StatUtils.currentTime();
                StringBuilder builder = new StringBuilder();
                for (String key : counts.keySet()) {
                    // Each cache key is followed directly by "ev_vl=" with no separator, then its
                    // count and one shared timestamp. For example, key K with count 3 gives
                    // "Kev_vl=3`tm=<time>`" and a newline.
                    builder.append(key).append("ev_vl=").append(counts.get(key)).append("`tm=").append(time).append("`\n");
                }
                if (StatDebug.enabled) {
                    new StringBuilder("save to file ").append(builder.toString());
                }
                byte[] bytes = builder.toString().getBytes();
                byte[] encrypted = logFileStore.config.encode(bytes);
                // An empty or null result is turned into an exception, so the catch below reports
                // it and the counts are not cleared.
                if (encrypted == null || encrypted.length == 0) {
                    throw new RuntimeException("mdl_ecpt_fail");
                }
                saved = logFileStore.writeFile(encrypted);
            }
            if (saved) {
                statManager.logger.recordSaveCount(statManager.eventCache.getCounts());
                String ids;
                if (statManager.config.monitorEnabled) {
                    DiagnosticLogger diagnosticLogger = statManager.logger;
                    Set keySet = statManager.eventCache.getCounts().keySet();
                    String logName = "cache_id.log";
                    ids = diagnosticLogger.filterIds(keySet, logName);
                    diagnosticLogger.writer.appendLog(logName, ids);
                    logName = "cache_id_origin.log";
                    ids = DiagnosticLogger.joinIds(keySet);
                    diagnosticLogger.writer.appendLog(logName, ids);
                }
                // Clearing happens only after a successful write and after the id logs read the
                // key set, so those logs see exactly the keys that were saved.
                statManager.eventCache.counts.clear();
            }
        } catch (Exception e) {
            DiagnosticLogger diagnosticLogger = statManager.logger;
            if (diagnosticLogger.enabled) {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("mdl_excpt", e.getMessage());
                diagnosticLogger.reportStoreStat(hashMap);
            }
        }
    }

    @Override
    public final void upload() {
        if (isHandlerReady()) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    StatManager statManager = StatManager.this;
                    long now = System.currentTimeMillis();
                    long lastUploadTime;
                    // Without a context the last upload time is taken as now, so the check below
                    // fails with "time limit" whenever uploadInterval is positive.
                    if (statManager.context == null) {
                        lastUploadTime = System.currentTimeMillis();
                    } else {
                        lastUploadTime = statManager.context.getSharedPreferences("2285DB089745E9F5", Context.MODE_PRIVATE).getLong(statManager.config.name + "_uplt", -2);
                        // no upload time stored yet: store the current time and let this upload through
                        if (lastUploadTime == -2) {
                            statManager.saveUploadTime();
                            lastUploadTime = 0;
                        }
                    }
                    boolean canUpload = false;
                    // For example, with uploadInterval 3600000 and a last upload 1800000 ms ago,
                    // the difference is below the interval and the code -2 is reported.
                    if (now - lastUploadTime < statManager.config.uploadInterval) {
                        statManager.notifyError(-2, "time limit");
                    } else if (StatUtils.isNetworkConnected(statManager.context)) {
                        canUpload = true;
                    } else {
                        statManager.notifyError(-4, "network not connected");
                    }
                    if (canUpload) {
                        // Flushing first writes any cached counts to disk, so they are included in
                        // the files loaded below.
                        statManager.flushCache();
                        LogFileStore logFileStore = statManager.fileStore;
                        LogFileStore.UploadCallback callback = new LogFileStore.UploadCallback() {

                            @Override
                            public final void onBatchLoaded(List<String> list, int readFailCount, int decryptFailCount, List<String> expiredList, boolean forceUpload) {
                                StringBuilder sb;
                                if (list.isEmpty()) {
                                    StatManager.this.notifyError(-3, "upload data empty");
                                } else {
                                    int expiredCount;
                                    HashMap<String, String> hashMap;
                                    DiagnosticLogger diagnosticLogger2 = StatManager.this.logger;
                                    if (diagnosticLogger2.enabled) {
                                        // A forced upload passes null, so the count written to
                                        // get_file.log is whatever countEvents returns for null
                                        // rather than the count for the loaded list.
                                        String eventCount = String.valueOf(DiagnosticLogger.countEvents(forceUpload ? null : list));
                                        LogFileWriter writer = diagnosticLogger2.writer;
                                        writer.ensureDir();
                                        String path = writer.baseDir + "get_file.log";
                                        if (LogFileWriter.fileExists(path) || LogFileWriter.createFile(path)) {
                                            LogFileWriter.writeFile(path, eventCount);
                                        }
                                        expiredCount = DiagnosticLogger.countEvents(expiredList);
                                        hashMap = new HashMap<>();
                                        if (StatDebug.enabled) {
                                            sb = new StringBuilder("out of date pv ");
                                            sb.append(expiredCount);
                                            sb.append(" read fail file count ");
                                            sb.append(readFailCount);
                                            sb.append(" decrypt fail count ");
                                            sb.append(decryptFailCount);
                                        }
                                        // Only nonzero counters are added, and the stat is
                                        // reported only when at least one of them is present.
                                        if (expiredCount > 0) {
                                            hashMap.put("ofd_cnt", String.valueOf(expiredCount));
                                        }
                                        if (readFailCount > 0) {
                                            hashMap.put("rf_cnt", String.valueOf(readFailCount));
                                        }
                                        if (decryptFailCount > 0) {
                                            hashMap.put("df_cnt", String.valueOf(decryptFailCount));
                                        }
                                        if (!hashMap.isEmpty()) {
                                            diagnosticLogger2.reportStoreStat(hashMap);
                                        }
                                    }
                                    List<String> uploadList = StatManager.this.collectUploadList(list, forceUpload);
                                    try {
                                        StatManager.this.uploader.upload(uploadList, StatManager.this.config.getParams());
                                    } catch (Exception e) {
                                        DiagnosticLogger diagnosticLogger = StatManager.this.logger;
                                        if (diagnosticLogger.enabled) {
                                            hashMap = new HashMap<>();
                                            hashMap.put("upl_excpt", e.getMessage());
                                            diagnosticLogger.reportUploadStat(hashMap);
                                        }
                                        StatManager.this.notifyError(-1, e.getMessage());
                                    }
                                }
                            }
                        };
                        // The callback is invoked directly, not posted, so loading, deleting stale
                        // files and starting the upload all happen in this same handler task.
                        // Stale files are deleted before the upload starts. forceUpload is true
                        // when the loaded batch's total size exceeds the store's limit.
                        LogFileStore.FileBatch batch = logFileStore.loadFiles(new File(logFileStore.dir).listFiles());
                        StatUtils.deleteFiles(batch.staleFiles);
                        callback.onBatchLoaded(batch.freshContents, batch.emptyCount, batch.invalidCount, batch.staleContents, LogFileStore.isOverLimit(batch.totalBytes));
                    }
                }
            });
        }
    }

    private boolean isHandlerReady() {
        return this.handler != null;
    }

    @Override
    public final void onUploaded(int tryCount, int size, boolean forceUpload) {
        StringBuilder stringBuilder;
        if (StatDebug.enabled) {
            stringBuilder = new StringBuilder("upload success ");
            stringBuilder.append(size);
            stringBuilder.append(" : ");
            stringBuilder.append(forceUpload);
        }
        if (!forceUpload) {
            saveUploadTime();
        }
        DiagnosticLogger diagnosticLogger = this.logger;
        if (diagnosticLogger.enabled) {
            if (StatDebug.enabled) {
                stringBuilder = new StringBuilder("size ");
                stringBuilder.append(size);
                stringBuilder.append(" count ");
                stringBuilder.append(tryCount);
            }
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("rst", "1");
            hashMap.put("size", String.valueOf(size));
            hashMap.put("try_cnt", String.valueOf(tryCount));
            hashMap.put("force_upl", forceUpload ? "1" : "0");
            int eventCount = diagnosticLogger.writer.readEventCount();
            int saveCount = diagnosticLogger.writer.readSaveCount();
            int getCount = diagnosticLogger.writer.readGetCount();
            if (StatDebug.enabled) {
                StringBuilder countsText = new StringBuilder("event count ");
                countsText.append(eventCount);
                countsText.append(" save count ");
                countsText.append(saveCount);
                countsText.append(" get count ");
                countsText.append(getCount);
            }
            // The counters are logged only when they fall in pipeline order with at least one
            // fetched event. For example, 50, 50, 48 passes; 50, 40, 45 or any zero get count
            // fails. The success stat is still reported either way.
            if (eventCount >= saveCount && saveCount >= getCount && getCount > 0) {
                hashMap.put("ev_cnt", String.valueOf(eventCount));
                hashMap.put("sv_cnt", String.valueOf(saveCount));
                hashMap.put("get_cnt", String.valueOf(getCount));
                StringBuilder successLine = new StringBuilder();
                successLine.append(eventCount);
                successLine.append(",");
                successLine.append(saveCount);
                successLine.append(",");
                successLine.append(getCount);
                successLine.append(" ");
                successLine.append(DiagnosticLogger.now());
                diagnosticLogger.writer.appendLog("upl_suc.log", successLine.toString());
            }
            // The counters and the per-cycle logs are cleared after each success, so the next
            // cycle counts from zero; the records just sent are deleted with them.
            diagnosticLogger.writer.deleteExpired();
            diagnosticLogger.writer.deleteLog("on_event.log");
            diagnosticLogger.writer.deleteLog("save_file.log");
            diagnosticLogger.writer.deleteLog("get_file.log");
            diagnosticLogger.reportUploadStat(hashMap);
        }
        this.fileStore.onUploaded(tryCount, size, forceUpload);
    }

    @Override
    public final void onUploadError(int code, String info, boolean forceUpload) {
        StringBuilder stringBuilder;
        if (StatDebug.enabled) {
            stringBuilder = new StringBuilder("upload fail ");
            stringBuilder.append(code);
            stringBuilder.append(":");
            stringBuilder.append(info);
        }
        DiagnosticLogger diagnosticLogger = this.logger;
        if (diagnosticLogger.enabled) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("rst", "0");
            hashMap.put("code", String.valueOf(code));
            hashMap.put("force_upl", forceUpload ? "1" : "0");
            hashMap.put("info", info);
            diagnosticLogger.reportUploadStat(hashMap);
        }
        this.fileStore.onUploadError(code, info, forceUpload);
        // The error reaches the config's handler after the file store has been told, with the
        // uploader's own code and info passed through unchanged.
        notifyError(code, info);
    }

    /**
     * The monitor block only writes id logs and does not change the result. The returned list is a
     * copy of list. For non-forced uploads it also has the logger's stored records appended, and
     * only when the logger is enabled. A forced upload sends just the file contents.
     */
    final List<String> collectUploadList(List<String> list, boolean forceUpload) {
        if (this.config.monitorEnabled) {
            DiagnosticLogger diagnosticLogger = this.logger;
            List<String> idLines = new ArrayList<>();
            String ids = "";
            // Ids from every file are joined into one newline-separated string before being
            // logged.
            for (String content : list) {
                String[] lines = content.split("\\n");
                idLines.addAll(Arrays.asList(lines));
                StringBuilder builder = new StringBuilder();
                builder.append(ids);
                builder.append(diagnosticLogger.filterIds(Arrays.asList(lines), "file_id.log"));
                ids = builder.toString();
            }
            diagnosticLogger.writer.appendLog("file_id.log", ids);
            String[] idList = ids.split("\n");
            List<String> matched = new ArrayList<>();
            if (!idLines.isEmpty()) {
                // Each line is checked against every collected id and added once per id it
                // contains; the matched lines are joined and written to file_id_origin.log.
                for (String line : idLines) {
                    for (String id : idList) {
                        if (line.contains(id)) {
                            matched.add(line);
                        }
                    }
                }
            }
            String origin = DiagnosticLogger.joinIds((Collection) matched);
            diagnosticLogger.writer.appendLog("file_id_origin.log", origin);
        }
        List uploadList = new ArrayList(list);
        if (!forceUpload) {
            DiagnosticLogger diagnosticLogger = this.logger;
            List records = new ArrayList();
            if (diagnosticLogger.enabled) {
                records = diagnosticLogger.writer.loadRecords();
            }
            uploadList.addAll(records);
        }
        return uploadList;
    }

    /**
     * Writes under the same "<name>_uplt" key that upload() reads. It does nothing without a
     * context, which leaves the stored time unchanged.
     */
    final void saveUploadTime() {
        if (this.context != null) {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("2285DB089745E9F5", Context.MODE_PRIVATE).edit();
            editor.putLong(this.config.name + "_uplt", System.currentTimeMillis());
            editor.commit();
        }
    }

    /**
     * Without an error handler configured the error is dropped. Codes raised here are -1 for an
     * upload exception, -2 for the time limit, -3 for empty data and -4 for no network;
     * onUploadError also passes on the uploader's own codes.
     */
    final void notifyError(int code, String error) {
        if (this.config.errorHandler != null) {
            this.config.errorHandler.onError(code, error);
        }
    }
}
