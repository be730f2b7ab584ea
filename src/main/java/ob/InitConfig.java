package ob;

/**
 * What an instance is initialized with: app id and channel, the app name, and the settings that
 * decide the collection region and server, the IMEI, auto tracking, the SDK's log and AB settings.
 */
public class InitConfig {
    private final String appId;
    private final String channel;
    private String appName;
    private String domain;
    private int uriConfig;
    private boolean imeiEnable = true;
    private boolean autoTrackEnabled = true;
    private boolean logEnable;
    private boolean abEnable;

    public InitConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() { return appId; }

    public String getChannel() { return channel; }

    public String getAppName() { return appName; }

    public void setAppName(String appName) { this.appName = appName; }

    /** The collection server's base URL. */
    public String getDomain() { return domain; }

    public void setDomain(String domain) { this.domain = domain; }

    /** The collection region: 0 China, 1 Singapore, 2 America (East). */
    public int getUriConfig() { return uriConfig; }

    public void setUriConfig(int uriConfig) { this.uriConfig = uriConfig; }

    public boolean isImeiEnable() { return imeiEnable; }

    public void setImeiEnable(boolean imeiEnable) { this.imeiEnable = imeiEnable; }

    public boolean isAutoTrackEnabled() { return autoTrackEnabled; }

    public void setAutoTrackEnabled(boolean autoTrackEnabled) { this.autoTrackEnabled = autoTrackEnabled; }

    public boolean isLogEnable() { return logEnable; }

    public void setLogEnable(boolean logEnable) { this.logEnable = logEnable; }

    public boolean isAbEnable() { return abEnable; }

    public void setAbEnable(boolean abEnable) { this.abEnable = abEnable; }
}
