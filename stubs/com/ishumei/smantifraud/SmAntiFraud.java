// Replacement for Shumei's SmAntiFraud device-fingerprint SDK (not served, and its server is not
// here): create derives a device id from the device and the options, keeps it for getDeviceId and
// reports it as the server id from a background thread; without an organization it fails.
package com.ishumei.smantifraud;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SmAntiFraud {
  /** onError code when no organization was set. */
  public static final int ERROR_NO_ORGANIZATION = -1;

  private static volatile String deviceId = "";

  public static String getSDKVersion() {
    return "3.0.0";
  }

  public static String getDeviceId() {
    return deviceId;
  }

  public static boolean create(Context context, SmOption option) {
    IServerSmidCallback callback = (IServerSmidCallback) option.values.get("callback");
    String organization = (String) option.values.get("organization");
    if (organization == null) {
      if (callback != null) {
        new Thread(() -> callback.onError(ERROR_NO_ORGANIZATION)).start();
      }
      return false;
    }
    Map<String, String> fields = new LinkedHashMap<>();
    fields.put("androidId",
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    fields.put("brand", Build.BRAND);
    fields.put("model", Build.MODEL);
    fields.put("fingerprint", Build.FINGERPRINT);
    fields.keySet().removeAll((Set<?>) option.values.getOrDefault("notCollect", Collections.emptySet()));
    String id = sha256(organization + "|" + option.values.get("appId") + "|"
        + option.values.get("channel") + "|" + fields);
    deviceId = id;
    if (callback != null) {
      new Thread(() -> callback.onSuccess(id)).start();
    }
    return true;
  }

  private static String sha256(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public interface IServerSmidCallback {
    void onError(int code);

    void onSuccess(String serverId);
  }

  /** The options create was given; the server and transport ones are kept but no server is reached. */
  public static class SmOption {
    final Map<String, Object> values = new HashMap<>();

    public void setServerIdCallback(IServerSmidCallback callback) { values.put("callback", callback); }
    public void setOrganization(String organization) { values.put("organization", organization); }
    public void setAppId(String appId) { values.put("appId", appId); }
    public void setChannel(String channel) { values.put("channel", channel); }
    public void setNotCollect(Set<String> notCollect) { values.put("notCollect", notCollect); }
    public void setPublicKey(String publicKey) { values.put("publicKey", publicKey); }
    public void setArea(String area) { values.put("area", area); }
    public void setUrl(String url) { values.put("url", url); }
    public void setConfUrl(String confUrl) { values.put("confUrl", confUrl); }
    public void setCloudConf(boolean cloudConf) { values.put("cloudConf", cloudConf); }
    public void setTransport(boolean transport) { values.put("transport", transport); }
    public void setUsingHttps(boolean usingHttps) { values.put("usingHttps", usingHttps); }
  }
}
