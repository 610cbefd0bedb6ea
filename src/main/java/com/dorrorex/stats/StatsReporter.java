/*
 * Holds the shared stats client reached through getInstance and decides when its queued logs get
 * uploaded. init builds a StatConfig from fixed settings plus the common parameters from
 * buildParams, creates the StatManager client and registers this object for connectivity
 * broadcasts. It then picks the channel variant, either through a background ChannelInitTask or
 * from the variant saved under "key_channel". Uploads are debounced through one Runnable posted to
 * the main thread 500 ms after init or after the network comes up, so bursts of triggers collapse
 * into one upload. Switching to variant A or B updates the SwofManager title, subtitle and icon
 * and replaces the params on the config.
 */
package com.dorrorex.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.channel.apk.util.ChannelUtil;
import com.dorrorex.SwofManager;
import com.dorrorex.database.SettingsPrefs;
import com.dorrorex.image.ThreadUtils;
import com.dorrorex.util.AppContextHolder;
import com.dorrorex.util.CommonUtils;
import com.dorrorex.util.StringUtils;
import com.ralleren.stat2.StatDebug;
import com.ralleren.stat.ByteCodec;
import com.ralleren.stat.StatConfig;
import com.ralleren.stat.StatManager;
import com.ralleren.stat.StatReporter;
import com.ralleren.stat.UploadCallback;

import java.util.HashMap;

/**
 * Acts as its own connectivity receiver; it is registered inside init, so this instance gets
 * broadcasts only after its first init.
 */
public final class StatsReporter extends BroadcastReceiver{

    /**
     * The stats server's address, a setting (runs and tests point it at this machine).
     */
    public static String statsUrl = "https://stats-upload.example/";

    /**
     * Stays null until init runs; every setup step in init is guarded by it, so it also marks
     * whether init has happened.
     */
    private StatReporter client;
    /**
     * The config handed to ChannelInitTask and to the channel switch methods, which replace its
     * params.
     */
    public StatConfig uploader;
    private Context context;
    private Handler mainHandler;
    /**
     * One shared instance, so removeCallbacks can cancel a pending upload before a new one is
     * posted.
     */
    private Runnable flushTask;

    public StatsReporter() {
        // Bound to the main looper, so the upload in flushTask always runs on the main thread even
        // when scheduled from a background task.
        mainHandler = new Handler(Looper.getMainLooper());
        flushTask = new Runnable() {
            @Override
            public final void run() {
                client.upload();
            }
        };
    }

    private static StatsReporter instance;

    /**
     * The holder class is initialized on first access, which the JVM does once and thread-safely;
     * the static field only caches that reference.
     */
    public static StatsReporter getInstance() {
        if (instance == null) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }

    private static final class InstanceHolder {

        public static final StatsReporter INSTANCE = new StatsReporter();
    }

    public final StatReporter getClient() {
        // Sets up lazily with the application context, using the app name as the config name and
        // the current statsUrl.
        if (client == null) {
            init(AppContextHolder.context, CommonUtils.getAppName(AppContextHolder.context), statsUrl);
        }
        return client;
    }

    public final void init(Context ctx, String channel, String logUploadUrl) {
        // A second call skips all setup, including receiver registration, and only reaches
        // scheduleFlush.
        if (client == null) {
            context = ctx;
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(this, filter);

            StatConfig.Config config = new StatConfig.Config();
            // 配置名: names the cache folder and the "cfg" field of each uploaded line
            config.name = channel;
            // 用于认证该应用的秘钥
            config.appId = "YOUR_APP_KEY";
            // 离线日志保存的天数
            config.retentionTime = 5 * 24 * 60 * 60 * 1000L;
            // 日志文件分片大小
            long length = 5000L;
            if (length > 0) {
                config.fileSliceSize = length;
            }
            // 单位毫秒，日志上传间隔
            long uploadInterval = 864000000L;
            // 864000000 ms is 864000 s, that is 10 days between scheduled uploads.
            config.uploadInterval = uploadInterval;
            // APP Secret
            final String APP_SECRET = "YOUR_APP_SECRET";
            if (!TextUtils.isEmpty(APP_SECRET)) {
                config.appSecret = APP_SECRET;
            }
            // 日志上传的服务器地址 HTTPS
            if (!TextUtils.isEmpty(logUploadUrl)) {
                config.requestHost = logUploadUrl;
            }
            // 日志压缩方式
            final String COMPRESS = "ev";
            if (!TextUtils.isEmpty(COMPRESS)) {
                config.ltValue = COMPRESS;
            }
            // 定时写日志的频率
            long aliveTime = 1000;
            if (aliveTime > 0) {
                config.flushInterval = aliveTime;
            }
            // 渠道
            String CHANNEL = ChannelUtil.getChannel(ctx);
            if (!TextUtils.isEmpty(CHANNEL)) {
                config.channel = CHANNEL;
            }
            // 调试模式开关
            config.debugMode = false;
            // 日志编码/解码器
            config.codec = new ByteCodec() {
                @Override
                public final byte[] encode(byte[] data) {
                    // Identity codec: log bytes are stored and read back exactly as given.
                    return data;
                }

                @Override
                public final byte[] decode(byte[] data) {
                    return data;
                }
            };
            // 上传结果回调函数
            config.errorHandler = new UploadCallback() {
                @Override
                public final void onError(int errorCode, String errorMsg) {
                    new StringBuilder("onUploadFail errorMsg:").append(errorMsg)
                            .append(" errorCode=").append(errorCode);
                }
            };
            // 公共参数
            config.params = buildParams(channel);
            // 初始化方式
            config.syncInit = false;
            // 开启本地调试log日志
            StatDebug.enabled = true;
            uploader = new StatConfig(config, (byte) 0);
            // 初始化统计实例
            client = new StatManager(ctx, uploader);

            final StatConfig configFinal = uploader;
            String chcoCode = SwofManager.getInstance().getConfig().chcoCode;
            boolean isInit = SwofManager.getInstance().getConfig().needChannelInit;
            // A VidMate build with no saved versionName runs channel detection; writing
            // versionName here keeps later starts from repeating it.
            if ("VidMate".equalsIgnoreCase(channel)
                    && StringUtils.isBlank(SettingsPrefs.getString("versionName"))) {
                SettingsPrefs.putString("swof_setting", "versionName", "1.0.5");
                isInit = true;
            }
            if (isInit) {
                // Detection reads the APK comment and checks for files, so it runs off the calling
                // thread.
                ThreadUtils.runInBackground(new ChannelInitTask(this, ctx,
                        channel, configFinal, chcoCode));
            } else {
                // Restores the variant saved by an earlier switch; any other saved value, such as
                // the empty one ChannelInitTask writes when nothing matched, leaves the default
                // params in place.
                if (SettingsPrefs.getString("key_channel").equalsIgnoreCase("_b")) {
                    initChannelB(channel, configFinal);
                } else if (SettingsPrefs.getString("key_channel").equalsIgnoreCase("_a")) {
                    initChannelA(channel, configFinal);
                }
            }
        }

        // Runs on every call, so calling init again still schedules an upload when the network is
        // up.
        scheduleFlush();

    }

    /**
     * Builds the common fields attached to every log; it reads the network type and screen through
     * the context field, which init sets before calling it.
     */
    public final HashMap<String, String> buildParams(String channel) {
        HashMap<String, String> params = new HashMap<>();
        // utdid
        params.put("utdid", CommonUtils.getUniqueId());
        // 设备的系统版本
        params.put("rom", String.valueOf(Build.VERSION.SDK_INT));
        // 发布版本名称
        params.put("ver", "1.0.5");
        // 安装包的版本名
        params.put("ch_ve", CommonUtils.getAppVersionName());
        // 分发渠道
        params.put("ch", channel);
        // 网络状态
        params.put("net", CommonUtils.getNetworkTypeName(context));
        // 手机分辨率
        params.put("screen", CommonUtils.getScreenResolution(context));
        // chco
        params.put("chco", SwofManager.getInstance().getConfig().chcoCode);
        // origin chco
        String originChco = SettingsPrefs.getString("swof_origin_chco_code");
        // The first value seen is saved and reused: if chcoCode is "x1" on the first run and "x2"
        // later, origin_chco stays "x1" while chco becomes "x2".
        if ("".equals(originChco)) {
            SettingsPrefs.putString("swof_setting",
                    "swof_origin_chco_code", SwofManager.getInstance().getConfig().chcoCode);
            params.put("origin_chco", SwofManager.getInstance().getConfig().chcoCode);
        } else {
            params.put("origin_chco", originChco);
        }
        // vshare
        if ("VShare".equalsIgnoreCase(channel)) {
            // mo
            params.put("ch_mod", SwofManager.getInstance().getConfig().channelModule);
            // type
            params.put("ch_typ", SwofManager.getInstance().getConfig().channelType);
            // utm_ca
            if (!"".equals(SwofManager.getInstance().getConfig().utmCampaign)) {
                // The utm fields are added only when non-empty, so a missing campaign leaves out
                // the "utm_ca" key rather than sending it empty.
                params.put("utm_ca", SwofManager.getInstance().getConfig().utmCampaign);
            }
            // utm_c
            if (!"".equals(SwofManager.getInstance().getConfig().utmContent)) {
                params.put("utm_c", SwofManager.getInstance().getConfig().utmContent);
            }
            // utm_m
            if (!"".equals(SwofManager.getInstance().getConfig().utmMedium)) {
                params.put("utm_m", SwofManager.getInstance().getConfig().utmMedium);
            }
            // utm_s
            if (!"".equals(SwofManager.getInstance().getConfig().utmSource)) {
                params.put("utm_s", SwofManager.getInstance().getConfig().utmSource);
            }
            // utm_t
            if (!"".equals(SwofManager.getInstance().getConfig().utmTerm)) {
                params.put("utm_t", SwofManager.getInstance().getConfig().utmTerm);
            }
        }
        params.toString();
        return params;
    }

    /**
     * Moves the check to a background task and, when a network is connected, schedules the same
     * debounced upload as scheduleFlush.
     */
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public final void run() {
                    try
                    {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                                && CommonUtils.isNetworkConnected(context)) {

                            // Uses the context saved by init, which is set before init registers
                            // this receiver.
                            WifiManager wm = (WifiManager)StatsReporter.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if(wm != null) {
                                WifiInfo wf = wm.getConnectionInfo();
                                // A connected SSID containing "swof-" skips the upload; quotes
                                // around the SSID do not affect this substring test.
                                if(wf != null && wf.getSSID() != null && wf.getSSID().contains("swof-") ) {
                                    return;
                                }
                            }

                            // Removing first means several broadcasts within 500 ms lead to one
                            // upload, 500 ms after the last one.
                            mainHandler.removeCallbacks(flushTask);
                            mainHandler.postDelayed(flushTask, 500);
                        }
                    }catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Does nothing before init has set context and client, or while offline; the connectivity
     * receiver covers the offline case later.
     */
    public final void scheduleFlush() {
        if (context == null || !CommonUtils.isNetworkConnected(context)) {
            return;
        }
        if (client == null) {
            return;
        }
        mainHandler.removeCallbacks(flushTask);
        mainHandler.postDelayed(flushTask, 500);
    }

    private void initChannelA(String channel, StatConfig statConfig) {
        // The title is the connected user id for the channel plus "_a"; variant B differs only by
        // the "_b" suffix.
        SwofManager.getInstance().setTitle(CommonUtils.getConnectedUserId(channel) + "_a");
        SwofManager.getInstance().setSubtitle("free");
        SwofManager.getInstance().setIconUrl("inner");
        sendParams(statConfig, channel);
    }

    private void initChannelB(String channel, StatConfig statConfig) {
        SwofManager.getInstance().setTitle(CommonUtils.getConnectedUserId(channel) + "_b");
        SwofManager.getInstance().setSubtitle("free");
        SwofManager.getInstance().setIconUrl("inner");
        sendParams(statConfig, channel);
    }

    /**
     * Saving "_a" first lets later calls to init restore this variant without running
     * ChannelInitTask again.
     */
    final void switchToChannelA(String channel, StatConfig statConfig) {
        SettingsPrefs.putString("swof_setting", "key_channel", "_a");
        initChannelA(channel, statConfig);
    }

    final void switchToChannelB(String channel, StatConfig statConfig) {
        SettingsPrefs.putString("swof_setting", "key_channel", "_b");
        initChannelB(channel, statConfig);
    }

    // send common params
    private void sendParams(StatConfig statConfig, String channel) {
        // Rebuilds the params from current settings, so values changed since init, such as
        // chcoCode, reach the config.
        HashMap<String,String> params = buildParams(channel);
        statConfig.setParams(params);
    }

}
