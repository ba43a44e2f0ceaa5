/*
 * Describes one playback-tracking event for a live audio stream, written to JSON by Gson under the
 * names in @SerializedName. The constructor sets fixed defaults for account, title, mobile, plugin
 * version and event, and creates empty nested version and QoS objects. Callers then fill
 * per-session fields through setters and choose the event from the TRACKING_EVENT_* constants.
 * sequence has no default, so setSequence must run before increaseSequence. toString relies on the
 * nested objects not being set to null.
 */
package com.cydadex.radios.lared.network.api.model;

import com.google.gson.annotations.SerializedName;

public class TrackingAudioInfo {

    /**
     * These strings are the values sent in the event field; constant names and values differ, for
     * example TRACKING_EVENT_PAUSE sends "live_stream_stop".
     */
    public static final String TRACKING_EVENT_START = "live_stream_start";
    public static final String TRACKING_EVENT_PAUSE = "live_stream_stop";
    public static final String TRACKING_EVENT_READY = "ready";
    public static final String TRACKING_EVENT_PLAYING = "playing";
    public static final String TRACKING_EVENT_PLAYING_HEARTBEAT = "playing_heartbeat";
    public static final String TRACKING_EVENT_UNKNOW = "unknow";

    /**
     * Sent as the mobile field; the constructor assigns it, but setMobile can replace it.
     */
    private static final String TRACKING_MOBILE = "app";

    /**
     * Each annotation sets the JSON key for its field, so countryCode is written as "country_code"
     * and qosInfo as "qos".
     */
    @SerializedName("session_id") private String sessionId;
    @SerializedName("city") private String city;
    @SerializedName("timezone") private String timezone;
    @SerializedName("country_code") private String countryCode;
    @SerializedName("isp") private String isp;
    @SerializedName("browser") private TrackingVersionInfo browserVersionInfo;
    @SerializedName("user_id") private String userId;
    @SerializedName("account") private Integer account;
    @SerializedName("title") private String title;
    @SerializedName("os") private TrackingVersionInfo osVersionInfo;
    @SerializedName("mobile") private String mobile;
    @SerializedName("referer") private String referer;
    /**
     * Starts null; Gson by default leaves null fields out of the JSON, so an unset sequence is not
     * sent.
     */
    @SerializedName("sequence") private Integer sequence;
    @SerializedName("qos") private TrackingQosInfo qosInfo;
    @SerializedName("streaming_file") private String streamingFile;
    @SerializedName("event") private String event;
    @SerializedName("bitrate") private Integer bitrate;
    @SerializedName("plugin_version") private String pluginVersion;

    /**
     * Fields not assigned here (session, location, user, referer, file, bitrate, sequence) stay
     * null until their setters are called.
     */
    public TrackingAudioInfo() {
        account = 2;
        title = "la red";
        browserVersionInfo = new TrackingVersionInfo();
        osVersionInfo = new TrackingVersionInfo();
        qosInfo = new TrackingQosInfo();
        mobile = TRACKING_MOBILE;
        event = TRACKING_EVENT_UNKNOW;
        pluginVersion = "app_la_red";
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getIsp() {
        return isp;
    }

    public void setIsp(String isp) {
        this.isp = isp;
    }

    public TrackingVersionInfo getBrowserVersionInfo() {
        return browserVersionInfo;
    }

    public void setBrowserVersionInfo(TrackingVersionInfo browserVersionInfo) {
        this.browserVersionInfo = browserVersionInfo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Integer getAccount() {
        return account;
    }

    public void setAccount(Integer account) {
        this.account = account;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TrackingVersionInfo getOsVersionInfo() {
        return osVersionInfo;
    }

    public void setOsVersionInfo(TrackingVersionInfo osVersionInfo) {
        this.osVersionInfo = osVersionInfo;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public TrackingQosInfo getQosInfo() {
        return qosInfo;
    }

    public void setQosInfo(TrackingQosInfo qosInfo) {
        this.qosInfo = qosInfo;
    }

    public String getStreamingFile() {
        return streamingFile;
    }

    public void setStreamingFile(String streamingFile) {
        this.streamingFile = streamingFile;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * Unboxes, adds one and reboxes, so 4 becomes 5; a null sequence throws NullPointerException,
     * and Integer.MAX_VALUE wraps to Integer.MIN_VALUE.
     */
    public void increaseSequence() {
        this.sequence++;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    @Override
    public String toString() {
        // The three nested objects have toString called on them directly, so a null set through
        // their setters throws here, while other null fields print as "null".
        return "TrackingAudioInfo{" +
                "sessionId='" + sessionId + '\'' +
                ", city='" + city + '\'' +
                ", timezone='" + timezone + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", isp='" + isp + '\'' +
                ", browserVersionInfo=" + browserVersionInfo.toString() +
                ", userId='" + userId + '\'' +
                ", account=" + account +
                ", title='" + title + '\'' +
                ", osVersionInfo=" + osVersionInfo.toString() +
                ", mobile=" + mobile +
                ", referer='" + referer + '\'' +
                ", sequence=" + sequence +
                ", qosInfo=" + qosInfo.toString() +
                ", streamingFile='" + streamingFile + '\'' +
                ", event='" + event + '\'' +
                ", bitrate=" + bitrate +
                ", pluginVersion='" + pluginVersion + '\'' +
                '}';
    }
}
