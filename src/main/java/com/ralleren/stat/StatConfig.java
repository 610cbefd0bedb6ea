/*
 * Copies a mutable Config into final fields once, at construction. The params map is the
 * exception: it starts as the very map the Config holds and can be replaced later, with reads and
 * replacements synchronized on this instance.
 */
package com.ralleren.stat;

import com.ralleren.stat2.StatDebug;

import java.util.HashMap;

/**
 * 各个参数的含义参考 {@link StatConfig.Config} 中的说明
 */
public final class StatConfig {

    /**
     * All times are milliseconds: the defaults are 15,000 for flushInterval, 259,200,000 for
     * retentionTime and 900,000 for uploadInterval.
     */
    public static final class Config {
        public String name;                               // 配置名
        public int cacheSize = 5;                         // 至多存储的 entry
        public long flushInterval = 15 * 1000;            // 最多间隔时间，达到之后必定上传
        public long retentionTime = 3 * 24 * 60 * 60 * 1000; // 文件最多保存 3 天
        public ByteCodec codec;                           // 编解码器
        public String requestHost = "stats.example";
        public String ltValue = "ev";
        public String appId = "YOUR_APP_ID";
        public long uploadInterval = 15 * 60 * 1000;      // 最长上传间隔 15 分钟
        public UploadCallback errorHandler;               // 上传错误回调
        public String extraInfo = "";
        /**
         * These three have package access only, so code outside com.ralleren.stat cannot set them;
         * there they stay null, null and an empty suffix.
         */
        ConfigProvider configProvider;
        BytesSupplier dataSource;
        String suffix = "";
        public HashMap<String, String> params;
        public boolean monitorEnabled = false;            // 是否观察本地数据
        public boolean debugMode = false;                 // 调试模式
        public long fileSliceSize;
        public String appSecret;
        public String channel;
        public boolean syncInit;

        /**
         * An empty map here keeps params non-null for a StatConfig built from an untouched Config.
         */
        public Config() {
            params = new HashMap<>();
        }
    }

    final String name;
    final int cacheSize;
    final long flushInterval;
    final long retentionTime;
    final ByteCodec codec;
    final String requestHost;
    final String appId;
    final String ltValue;
    final long uploadInterval;
    final UploadCallback errorHandler;
    final String extraInfo;
    final ConfigProvider configProvider;
    final BytesSupplier dataSource;
    final String suffix;
    private HashMap<String, String> params;

    final boolean monitorEnabled;
    final boolean debugMode;

    /**
     * The byte argument is ignored; this only public constructor just delegates to the private
     * one.
     */
    public StatConfig(Config config, byte unused) {
        this(config);
    }

    private StatConfig(Config config) {
        this.name = config.name;
        this.cacheSize = config.cacheSize;
        this.flushInterval = config.flushInterval;
        this.retentionTime = config.retentionTime;
        this.codec = config.codec;
        this.requestHost = config.requestHost;
        this.appId = config.appId;
        this.ltValue = config.ltValue;
        this.uploadInterval = config.uploadInterval;
        this.errorHandler = config.errorHandler;
        this.extraInfo = config.extraInfo;
        this.configProvider = config.configProvider;
        this.dataSource = config.dataSource;
        this.suffix = config.suffix;
        // The map is shared, not copied, so puts on the Config's map show through getParams until
        // setParams swaps it.
        this.params = config.params;
        this.monitorEnabled = config.monitorEnabled;
        this.debugMode = config.debugMode;
    }

    final synchronized HashMap<String, String> getParams() {
        return params;
    }

    public final synchronized void setParams(HashMap<String, String> paramsMap) {
        // Null or empty input keeps the old map; otherwise the new map replaces it whole, with no
        // merge.
        if (paramsMap != null && !paramsMap.isEmpty()) {
            params = paramsMap;
        }
    }

    @Override
    public final String toString() {
        // The "is debug" part shows the global StatDebug.enabled, not this instance's debugMode.
        return "[config name" + name + ", cache size " + cacheSize + ", flush interval " + flushInterval
                + ", retention time " + retentionTime + ", request host " + requestHost
                + ", app id " + appId + ", lt value " + ltValue + ", upload interval " + uploadInterval + ", is debug " + StatDebug.enabled
                + ", is monitor id " + monitorEnabled + "]";
    }
}
