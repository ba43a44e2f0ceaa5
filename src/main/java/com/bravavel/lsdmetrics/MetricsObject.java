/*
 * Holds one session's device details, location, stream details and quality-of-service counters,
 * and builds them into the nested JSON report that LSDMetrics posts. The constructor fills the
 * device fields and a fresh random session id. LSDMetrics then sets location from its IP lookup,
 * sets state and flags from player calls, and calls computeSecond once per second. Each counter is
 * kept in milliseconds, both as a running total and as a partial that resetPartials clears after
 * each report is built.
 */
package com.bravavel.lsdmetrics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.util.UUID;

public class MetricsObject {
  protected static final String STATE_READY = "ready";
  protected static final String STATE_LOADING = "loading-media";
  protected static final String STATE_PLAYING = "playing";

  /**
   * Milliseconds spent in loading-media since the last resetLoading, sent as qos.starting.
   */
  private long qosStarting;
  private long qosBufferedTotal;
  /**
   * Partials count only since the last resetPartials, and totals count since construction. For
   * example, 90 s of play with a report at 60 s sends partial 60000 with total 60000, then partial
   * 30000 with total 90000.
   */
  private long qosBufferedPartial;
  private long qosPlayedTotal;
  private long qosPlayedPartial;

  private String state;
  private boolean isPlaying = false;
  private boolean isBuffering = false;

  private String streamingFile;
  private String sessionId;
  private String city;
  private String referer;
  private String timezone;
  private String countryCode;
  private String isp;
  private String osName;
  private String osVersion;
  private String mobile;
  private String userId;
  private String title;
  private String pluginVersion;
  private String appId;
  /**
   * Starts at -1 and is raised by addSequence on each minute report.
   */
  private long sequence;
  private String bitrate;
  private int account;

  private String browserName;
  private String browserVersion;

  public MetricsObject(Context context,
                       int account,
                       String title) {

    setOsName("Android");
    setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
    setMobile("app");
    setBrowserName("Android");
    setBrowserVersion(String.valueOf(Build.VERSION.SDK_INT));
    // If the package lookup throws, pluginVersion stays null and is sent as JSON null.
    try {
      setPluginVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // ANDROID_ID supplies the per-device identifier that is sent as user_id.
    setUserId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    setReferer("androidapp");

    // Each MetricsObject, and so each init call, gets a new random session id.
    generateSessionId();
    setAccount(account);
    setTitle(title);

    this.appId = context.getPackageName();
    this.sequence = -1;
  }

  /**
   * primaryEvent fills the event field. Any String field still unset, such as city before the IP
   * lookup answers, is added as JSON null.
   */
  public JsonObject toJsonObject(String primaryEvent) {
    JsonObject root = new JsonObject();

    JsonObject os = new JsonObject();
    os.addProperty("name", osName);
    os.addProperty("version", osVersion);

    JsonObject browser = new JsonObject();
    browser.addProperty("name", browserName);
    browser.addProperty("version", browserVersion);

    JsonObject qos = new JsonObject();

    JsonObject qosBuffered = new JsonObject();
    qosBuffered.addProperty("total", qosBufferedTotal);
    qosBuffered.addProperty("partial", qosBufferedPartial);

    JsonObject qosPlayed = new JsonObject();
    qosPlayed.addProperty("total", qosPlayedTotal);
    qosPlayed.addProperty("partial", qosPlayedPartial);

    qos.add("buffered", qosBuffered);
    qos.add("played", qosPlayed);
    qos.addProperty("starting", qosStarting);

    root.addProperty("session_id", sessionId);
    root.addProperty("city", city);
    root.addProperty("user_id", userId);
    root.addProperty("timezone", timezone);
    root.addProperty("country_code", countryCode);
    root.addProperty("isp", isp);
    root.add("browser", browser);
    root.addProperty("account", account);
    root.addProperty("title", title);
    root.add("os", os);
    root.addProperty("mobile", mobile);
    root.addProperty("referer", referer);
    // A negative sequence is reported as 0, so reports sent before the first minute tick and the
    // first tick's report both carry sequence 0.
    if (sequence >= 0) {
      root.addProperty("sequence", sequence);
    } else {
      root.addProperty("sequence", 0);
    }
    root.add("qos", qos);
    root.addProperty("streaming_file", streamingFile);
    root.addProperty("event", primaryEvent);
    root.addProperty("bitrate", bitrate);
    root.addProperty("plugin_version", pluginVersion);
    root.addProperty("app_id", appId);

    return root;
  }

  public void computeSecond() {
    // Playing and buffering are counted independently, so a second with both flags set adds 1000
    // ms to both played and buffered time.
    if (isPlaying) {
      qosPlayedPartial += 1000; // 1000 == 1 segundo en millisegundos
      qosPlayedTotal += 1000; // 1000 == 1 segundo en millisegundos
    }

    if (isBuffering) {
      qosBufferedPartial += 1000; // 1000 == 1 segundo en millisegundos
      qosBufferedTotal += 1000; // 1000 == 1 segundo en millisegundos
    }

    // state is null until the first state call, hence the null check. Starting time grows only in
    // loading-media.
    if (state != null && state.equals(MetricsObject.STATE_LOADING)) {
      qosStarting += 1000; // 1000 == 1 segundo en millisegundos
    }
  }

  /**
   * Totals and qosStarting are left untouched, so only the per-report partial values restart.
   */
  public void resetPartials() {
    qosBufferedPartial = 0L;
    qosPlayedPartial = 0L;
  }

  public void generateSessionId() {
    sessionId = UUID.randomUUID().toString();
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }

  public void setCountryCode(String countryCode) {
    this.countryCode = countryCode;
  }

  public void setIsp(String isp) {
    this.isp = isp;
  }

  public void setAccount(int account) {
    this.account = account;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setOsName(String osName) {
    this.osName = osName;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public void addSequence() {
    this.sequence++;
  }

  public void setMobile(String mobile) {
    this.mobile = mobile;
  }

  public void setStreamingFile(String streamingFile) {
    this.streamingFile = streamingFile;
  }

  public void setState(String state) {
    this.state = state;
  }

  public void setPluginVersion(String pluginVersion) {
    this.pluginVersion = pluginVersion;
  }

  public void setBitrate(String bitrate) {
    this.bitrate = bitrate;
  }

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public void setBrowserName(String browserName) {
    this.browserName = browserName;
  }

  public void setBrowserVersion(String browserVersion) {
    this.browserVersion = browserVersion;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setPlaying(boolean playing) {
    isPlaying = playing;
  }

  public void setBuffering(boolean buffering) {
    isBuffering = buffering;
  }

  public String getState() {
    return state;
  }

  public boolean isPlaying() {
    return isPlaying;
  }

  /**
   * Called when loading begins, so a second load in the same session measures its own start-up
   * time.
   */
  public void resetLoading() {
    qosStarting = 0L;
  }
}
