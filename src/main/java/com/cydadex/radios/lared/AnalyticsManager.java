/*
 * Sends the app's screen, ad, share, media and playback events to comScore, Google Analytics,
 * Altetra Insight and Firebase Analytics, leaving Crashlytics breadcrumbs along the way. One
 * shared instance holds the trackers. initialize must run before the page-view, ad, share and
 * Altetra paths, because they use the trackers it creates. Most public methods build a string map,
 * send it to each service in turn, and end in trackEventFirebase, which normalizes the event name
 * and trims long values. Playback status drives a one-minute Firebase heartbeat on a shared
 * Handler, and buffering interruptions are also recorded as non-fatal Crashlytics exceptions.
 */
package com.cydadex.radios.lared;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.comscore.Analytics;
import com.comscore.PublisherConfiguration;
import com.comscore.UsagePropertiesAutoUpdateMode;
import com.altetra.insight.AltetraInsight;
import com.altetra.insight.EventBuilder;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.cydadex.radios.lared.activity.BaseActivity;
import com.cydadex.radios.lared.network.api.model.TrackingAudioInfo;
import com.cydadex.radios.lared.player.CustomPlayer;
import com.cydadex.radios.lared.player.StreamingInfoListener;
import com.cydadex.radios.lared.receiver.NetworkReceiver;
import com.cydadex.radios.lared.util.ConnectivityUtil;
import com.cydadex.radios.lared.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Analytics Manager.
 */

public class AnalyticsManager {

  private static final String TAG = AnalyticsManager.class.getSimpleName();

  /**
   * Value sent as programName in each heartbeat while currentProgramTitle is null or empty.
   */
  public static final String PARAM_NOT_SET_YET = "<empty>";


  public static final String GUIDE_PAGE_VIEWED = "Pantalla Grilla";
  public static final String PROGRAMS_PAGE_VIEWED = "Pantalla Programas";
  public static final String LIVE_NOW_PAGE_VIEWED = "Pantalla Vivo";
  public static final String NOTE_DETAIL_PAGE_VIEWED = "Pantalla Detalle Nota";
  public static final String NOTIFICATIONS = "Pantalla Notificaciones";
  public static final String PROGRAM_DETAIL = "Detalle Programa";
  public static final String ACCOUNT = "Pantalla Cuenta";
  public static final String LOGIN = "Pantalla Login";
  public static final String REGISTER = "Pantalla Registro";

  /**
   * These two names serve as the Firebase event name and as the first stack frame of the matching
   * non-fatal Crashlytics record.
   */
  public static final String EVENT_BUFFERING_INTERRUPTION_ENDED =
          "buffering_interruption_ended";
  public static final String EVENT_BUFFERING_INTERRUPTION_STARTED =
          "buffering_interruption_started";
  public static final String NEWS_DETAIL_VIEWED = "news_detail_viewed";


  /**
   * Created on the first getInstance call and kept for the life of the process.
   */
  private static AnalyticsManager mInstance = null;
  /**
   * Null until initialize runs. The media and event methods test it and skip the Google Analytics
   * hit while it is null.
   */
  private Tracker mAnalyticsTracker;
  /**
   * Non-null exactly while a heartbeat loop is scheduled, so it also serves as the "timer running"
   * flag checked by schedulePlayingTimer.
   */
  private Handler handler = null;

  /**
   * Set in initialize. Every Altetra helper below uses it directly.
   */
  private com.altetra.insight.Tracker mAltetraInsightTracker;

  private FirebaseAnalytics mFirebaseAnalytics;

  /**
   * Public and written from outside. Each heartbeat tick reads it afresh, so a new title shows up
   * on the next beat without rescheduling.
   */
  public String currentProgramTitle = "";


  private AnalyticsManager() {
  }


  /**
   * toString returns the readable description rather than the constant name, for example "Ad
   * loaded" for AD_LOADED.
   */
  public enum AdEvents {
    AD_CLOSED ("User return to app after tapping on an ad"),
    AD_LOADED ("Ad loaded"),
    AD_OPENED ("Ad opened"),
    AD_FAILED_TO_LOAD ("Ad failed to load"),
    AD_LEFT_APPLICATION ("User has left the app");

    private final String text;

    private AdEvents(String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * toString gives the snake_case event name. trackAudioNoteEvent uses it as the Google Analytics
   * label, the Altetra event and the Firebase event.
   */
  public enum AudioNoteTrackEvent {
    STARTED("audio_news_started"),
    REMOVED_FROM_QUEUE("queue_audio_news_removed"),
    ADDED_TO_QUEUE("queue_audio_news_added"),
    QUEUE_CLEANED("queue_cleaned"),
    ENDED("audio_news_ended");


    private final String text;


    private AudioNoteTrackEvent(String text) {
      this.text = text;
    }


    @Override
    public String toString() {
      return text;
    }
  }


  /**
   * Get instance.
   *
   * @return .
   */
  public static AnalyticsManager getInstance() {
    // Lazy creation: the first caller builds the instance and later callers get the same one.
    if (mInstance == null) {
      mInstance = new AnalyticsManager();
    }
    return mInstance;
  }


  /**
   * Create an analytics tracker for the application.
   *
   * @param context .
   */
  public void initialize(Context context) {
    Log.i(TAG, "initialize");

    // Comscore
    HashMap<String, String> persistentLabels = new HashMap<>();
    // Persistent labels are attached by comScore to every event sent for this publisher
    // configuration.
    persistentLabels.put("ns_site", "radio-la-red-app");
    persistentLabels.put("c4", "Radio LaRed AM910");

    final PublisherConfiguration myPublisherConfig =
            new PublisherConfiguration.Builder()
                    .publisherId("YOUR_COMSCORE_PUBLISHER_ID")
                    .persistentLabels(persistentLabels)
                    .build();
    // The publisher client and the settings below are put in place before Analytics.start is
    // called.
    Analytics.getConfiguration().addClient(myPublisherConfig);

    Analytics.getConfiguration().setApplicationName("Radio LaRed AM910");
    // Usage properties keep updating while the app is in the background as well, for example
    // during background audio.
    Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(UsagePropertiesAutoUpdateMode.FOREGROUND_AND_BACKGROUND);

    // Passing the application context keeps comScore from holding on to an Activity.
    Analytics.start(context.getApplicationContext());

    // Google Analytics
    GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
    // The trackers for Google Analytics and Altetra below are stored in fields that the tracking
    // methods use later.
    mAnalyticsTracker = analytics.newTracker("UA-XXXXXXXX-X");

    // Altetra Insight
    AltetraInsight.init(context);
    // AltetraInsight.init must come before newTracker.
    mAltetraInsightTracker = AltetraInsight.newTracker("YOUR_ALTETRA_SITE_ID");

    // Firebase
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
  }


  /**
   * Every Altetra event built here carries a "typ" value. The no-argument form uses "pgv" for page
   * views, and the other form uses the given event type.
   */
  public final class MyEventBuilder extends EventBuilder<MyEventBuilder> {
    /**
     * Used for page views, which trackPageViewAltetraInsight then tags with a "loc" value.
     */
    MyEventBuilder() {
      super();
      set("typ", "pgv");
    }

    /**
     * Used for ad views, shares and custom events, where the type is the screen name, "Share" or
     * the event string.
     */
    MyEventBuilder(String type) {
      super();
      set("typ", type);
    }
  }


  /**
   * Track application start
   *
   * @param context .
   */
  public void trackAppStart(Context context) {
    // Only Firebase receives the start event, as "app_open" with no parameters.
    FirebaseCrashlytics.getInstance().log("trackAppStart");
    trackEventFirebase("app_open", null);
  }


  /**
   * Static shortcut that turns the ad-view event into its string form and routes it to the shared
   * instance.
   */
  public static void trackEventAdView(String screenName, BaseActivity.EventsAdView event) {
    getInstance().trackAdViewEvent(screenName, event.toString());
  }


  /**
   * Track a page view with a screen name
   *
   * @param screenName .
   */
  public void trackPageView(String screenName, String screenNameForAltetraInsight) {
    // Crashlytics breadcrumbs like this one show up in later crash reports, giving the trail of
    // screens visited.
    FirebaseCrashlytics.getInstance().log("trackPageView=" + screenName);

    HashMap<String, String> properties = new HashMap<>();
    // The "name" key carries the screen name to comScore, and it reappears as a Firebase parameter
    // below.
    properties.put("name", screenName);

    // It's important to always pass a map argument for the properties.
    Analytics.notifyViewEvent(properties);

    // The screen name set on the Google Analytics tracker applies to this hit and to later hits
    // from the same tracker.
    mAnalyticsTracker.setScreenName(screenName);
    Map<String, String> hitParameters = new HitBuilders.AppViewBuilder().build();
    mAnalyticsTracker.send(hitParameters);

    // Altetra receives its own screen name, which may differ from the one sent to comScore, Google
    // Analytics and Firebase.
    trackPageViewAltetraInsight(screenNameForAltetraInsight, null);

    // Track in Firebase
    trackEventFirebase("Page View", properties);
  }


  /**
   * Track an ad view with a screen name
   *
   * @param screenName .
   * @param eventName .
   */
  public void trackAdViewEvent(String screenName, String eventName) {
    // Ad views go to comScore, Altetra and Firebase. No Google Analytics hit is sent.
    FirebaseCrashlytics.getInstance().log("trackAdViewEvent=" + eventName);

    HashMap<String, String> properties = new HashMap<>();
    // The Firebase event "AdView event" below becomes "adview_event" after normalization, carrying
    // both of these keys.
    properties.put("name", screenName);
    properties.put("eventName", eventName);

    // It's important to always pass a map argument for the properties.
    Analytics.notifyViewEvent(properties);

    trackAdViewAltetraInsight(screenName, eventName);

    // Track in Firebase
    trackEventFirebase("AdView event", properties);
  }

  private void trackAdViewAltetraInsight(String screenName, String eventName) {
    MyEventBuilder myInsightBuilderAdView;
    // The screen name is used as the Altetra event type here, and the ad event name goes in as a
    // custom parameter.
    myInsightBuilderAdView = new MyEventBuilder(screenName);
    myInsightBuilderAdView = setDefaultCustomParameterAltetraInsight(myInsightBuilderAdView);

    myInsightBuilderAdView.setCustomParameter("Event name", eventName);

    // build is called once for the breadcrumb and again for sending. Both calls read the same
    // builder state.
    FirebaseCrashlytics.getInstance().log("AltetraInsight Event=" + myInsightBuilderAdView.build().toString());
    mAltetraInsightTracker.trackEvent(myInsightBuilderAdView.build());
  }


  /**
   * Track a page view with a screen name and properties
   *
   * @param screenName .
   * @param properties .
   */
  public void trackPageView(String screenName, String screenNameForAltetraInsight, HashMap<String,
          String> properties) {
    // properties must be non-null, because both this log line and the putAll below dereference it.
    FirebaseCrashlytics.getInstance().log("trackPageView=" + screenName + " with properties=" + properties.toString());

    HashMap<String, String> propertiesToPass = new HashMap<>();
    propertiesToPass.put("name", screenName);
    // putAll runs after "name" is set, so a caller's own "name" key replaces screenName. For
    // example, {name: "X"} sends name=X to comScore and Firebase.
    propertiesToPass.putAll(properties);

    // It's important to always pass a map argument for the properties.
    Analytics.notifyViewEvent(propertiesToPass);

    mAnalyticsTracker.setScreenName(screenName);
    // Google Analytics receives only the caller's properties as raw hit parameters. The screen
    // name reaches it through setScreenName.
    Map<String, String> hitParameters = new HitBuilders.AppViewBuilder().setAll(properties).build();
    mAnalyticsTracker.send(hitParameters);

    // Altetra receives the separate Altetra screen name and the caller's properties, without the
    // added "name" key.
    trackPageViewAltetraInsight(screenNameForAltetraInsight, properties);

    // Track in Firebase
    trackEventFirebase("Page View", propertiesToPass);


  }


  /**
   * Track a share
   *
   * @param network .
   * @param url     .
   */
  public void trackShare(String network, String url) {
    // network and url may be null. The lines below show how each service copes with that.
    FirebaseCrashlytics.getInstance().log("trackShare network=" + network + " target=" + url);

    HashMap<String, String> properties = new HashMap<>();
    // "name" identifies the action as a share within the comScore hidden event and the Firebase
    // parameters.
    properties.put("name", "share");
    // comScore and Firebase get "no-network" and "no-url" in place of null values. Google
    // Analytics and Altetra receive the raw arguments, and Altetra skips null ones.
    properties.put("network", (network != null) ? network : "no-network");
    properties.put("url", (url != null) ? url : "no-url");
    // It's important to always pass a map argument for the hidden properties.
    Analytics.notifyHiddenEvent(properties);

    // A social hit with action "Share". The target is the shared url.
    mAnalyticsTracker.send(new HitBuilders.SocialBuilder()
            .setNetwork(network)
            .setAction("Share")
            .setTarget(url).build());

    // The url goes in as Altetra's target. No extra properties are passed.
    trackShareAltetraInsight(url, network, null);

    // Track in Firebase
    trackEventFirebase("share", properties);
  }


  public void trackAudioNoteEvent(String title,
                                  String contentId,
                                  String urlAudio,
                                  AudioNoteTrackEvent event) {

    // The map holds title, content_id and audio_url. Any of these values may be null.
    HashMap<String, String> properties = getQueueProperties(title, contentId, urlAudio);
    FirebaseCrashlytics.getInstance().log("trackAudioStop properties=" + properties.toString());

    // Marks the comScore user experience as inactive for every note event, including STARTED.
    Analytics.notifyUxInactive();

    String label = event.toString();
    // The Google Analytics hit is skipped until initialize has created the tracker. Altetra and
    // Firebase are still called regardless.
    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("media action")
              .setLabel(label);
      builder.setAll(properties);
      mAnalyticsTracker.send(builder.build());
    }

    // The label here is the enum's event string, such as "audio_news_started", and it is reused as
    // the Altetra event name and the Firebase event.
    trackCustomAltetraInsight(label, properties);

    // Track in Firebase
    trackEventFirebase(label, properties);

  }

    /**
     * Generic form of trackAudioNoteEvent with a caller-chosen name. properties must be non-null,
     * since the breadcrumb calls toString on it.
     */
    public void trackEvent(String eventName, HashMap<String, String> properties) {

            FirebaseCrashlytics.getInstance().log("trackAudioStop properties=" + properties.toString());

            Analytics.notifyUxInactive();

            // Same category and action as the audio note events. Only the label, taken from
            // eventName, differs.
            if (mAnalyticsTracker != null) {
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory("Android App")
                        .setAction("media action")
                        .setLabel(eventName);
                builder.setAll(properties);
                mAnalyticsTracker.send(builder.build());
            }

            trackCustomAltetraInsight(eventName, properties);

            // Track in Firebase
            trackEventFirebase(eventName, properties);

     }

    /**
     * Puts the three values in as given, nulls included. A HashMap accepts null values, and
     * trackEventFirebase passes them through as null strings.
     */
    private HashMap<String, String> getQueueProperties(String title, String contentId, String urlAudio) {

    HashMap<String, String> properties = new HashMap<>();
    properties.put("title", title);
    properties.put("content_id", contentId);
    properties.put("audio_url", urlAudio);

    return properties;
  }


  /**
   * Track that a live audio has started
   *
   * @param properties .
   */
  public void trackAudioStart(HashMap<String, String> properties) {

    // properties may be null. In that case no breadcrumb is logged and no connection type is
    // added.
    if (properties != null) {
      FirebaseCrashlytics.getInstance().log("trackVideoStart properties=" + properties.toString());

      // Writes into the caller's own map, so the caller sees the added internetConnectionType key
      // after this call.
      properties.put("internetConnectionType", ConnectivityUtil.getConnectionType());
    }

    // comScore is marked UX-active while the stream plays. trackAudioStop marks it inactive again.
    Analytics.notifyUxActive();

    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("media action")
              .setLabel("live_stream_start");
      if (properties != null) {
        builder.setAll(properties);
      }
      mAnalyticsTracker.send(builder.build());
    }

    // A null properties map is accepted all the way through. Altetra then gets only the default
    // parameters, and Firebase logs the event without a bundle.
    trackCustomAltetraInsight("live_stream_start", properties);

    // Track in Firebase
    trackEventFirebase("live_stream_start", properties);
  }


  /**
   * Firebase-only. A null map skips tracking entirely instead of logging an event with no
   * parameters.
   */
  public void trackOnPlayerError(HashMap<String, String> properties) {
    if (properties != null) {

      trackEventFirebase("player_error", properties);

    }
  }


  /**
   * Track that a live audio has stopped
   *
   * @param properties .
   */
  public void trackAudioStop(HashMap<String, String> properties) {

    // A null map is tolerated here as in trackAudioStart. The stop is still sent to every service.
    if (properties != null) {
      FirebaseCrashlytics.getInstance().log("trackAudioStop properties=" + properties.toString());
    }

    Analytics.notifyUxInactive();

    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("media action")
              .setLabel("live_stream_stop");
      if (properties != null) {
        builder.setAll(properties);
      }
      mAnalyticsTracker.send(builder.build());
    }

    trackCustomAltetraInsight("live_stream_stop", properties);
    // Closes the Altetra active-time span opened by the "live_stream_start" event sent from
    // trackAudioStart. The name must match that start event exactly.
    trackActiveTimeAltetraInsight("live_stream_start");

    // Track in Firebase
    trackEventFirebase("live_stream_stop", properties);
    
  }


  /**
   * Tracked with the "social action" category instead of "media action". The Firebase name
   * "whatsapp_message" matches what normalizing "whatsapp message" would give.
   */
  public void trackWhatsAppIntent(HashMap<String, String> properties) {

    if (properties != null) {
      FirebaseCrashlytics.getInstance().log("trackAudioStop properties=" + properties.toString());
    }

    Analytics.notifyUxInactive();

    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("social action")
              .setLabel("whatsapp message");
      if (properties != null) {
        builder.setAll(properties);
      }
      mAnalyticsTracker.send(builder.build());
    }

    trackCustomAltetraInsight("whatsapp message", properties);

    // Track in Firebase
    trackEventFirebase("whatsapp_message", properties);
  }


  public void trackAudioStatus(Context context, TrackingAudioInfo trackingAudioInfo) {

    // Only the two live-stream events touch the heartbeat. Any other event string falls through
    // and is just reported below.
    switch (trackingAudioInfo.getEvent()) {
      case "live_stream_start":
        schedulePlayingTimer(trackingAudioInfo);
        break;
      case "live_stream_stop":
        clearPlayingTimer();
        break;
    }

    // The status change is reported after the timer is adjusted, and the event string goes in as
    // "status".
    trackEventFirebase("player_status_changed", getTrackingAudioInfoAsMap(trackingAudioInfo));
    // Gson serializes the whole info object, so the breadcrumb holds every field, not just those
    // in the Firebase map.
    FirebaseCrashlytics.getInstance().log("trackAudioStatus trackingAudioInfo=" + new Gson().toJson(trackingAudioInfo));
  }

  /**
   * Starts a repeating Firebase heartbeat unless one is already running. A second start while
   * running does nothing, so the loop keeps the trackingAudioInfo captured by the first start
   * until clearPlayingTimer runs.
   */
  private void schedulePlayingTimer(final TrackingAudioInfo trackingAudioInfo) {

    if (handler == null) {
      // new Handler() binds to the calling thread's Looper, so this must be called on a thread
      // that has one, and the heartbeats run on that thread.
      handler = new Handler();

      final Runnable heartbeatRunnable = new Runnable() {
        public void run() {
          HashMap<String, String> properties = new HashMap<>();
          properties.put("internetConnectionType", ConnectivityUtil.getConnectionType());
          properties.put("isLiveFeed", "false");
          properties.put("audioURL", trackingAudioInfo.getStreamingFile());

          // Read at each tick, so the program name reflects the title at send time, not at
          // scheduling time.
          if (currentProgramTitle != null && !currentProgramTitle.equals("")) {
            properties.put("programName", currentProgramTitle);
          } else {
            properties.put("programName", PARAM_NOT_SET_YET);
          }

          trackEventFirebase("playing_heartbeat", properties);
          // Re-posts itself every 60,000 ms (one minute). The loop ends only when
          // clearPlayingTimer removes the pending post.
          handler.postDelayed(this, 1000 * 60);
        }
      };
      // post, not postDelayed, so the first heartbeat goes out at once and the one-minute spacing
      // applies from then on.
      handler.post(heartbeatRunnable);
    }
  }

  /**
   * qosInfo, bitrate and status are added only when present, converted with toString. streaming is
   * always put, even when null, along with the device model.
   */
  private HashMap<String, String> getTrackingAudioInfoAsMap(TrackingAudioInfo trackingAudioInfo) {
    HashMap<String, String> map = new HashMap<>();
    if (trackingAudioInfo.getQosInfo() != null) {
      map.put("qosInfo", trackingAudioInfo.getQosInfo().toString());
    }
    if (trackingAudioInfo.getBitrate() != null) {
      map.put("bitrate", trackingAudioInfo.getBitrate().toString());
    }
    map.put("streaming", trackingAudioInfo.getStreamingFile());
    map.put("device", Build.MODEL);
    if (trackingAudioInfo.getEvent() != null) {
      map.put("status", trackingAudioInfo.getEvent());
    }
    
    return map;
  }


  /**
   * Track that a live video has started
   *
   * @param properties .
   */
  public void trackVideoStart(HashMap<String, String> properties) {

    // Same pattern as trackAudioStart, but the caller's map is left unchanged.
    if (properties != null) {
      FirebaseCrashlytics.getInstance().log("trackVideoStart properties=" + properties.toString());
    }

    Analytics.notifyUxActive();

    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("media action")
              .setLabel("video start");
      if (properties != null) {
        builder.setAll(properties);
      }
      mAnalyticsTracker.send(builder.build());
    }

    // The Altetra event is "video start". Firebase gets "video_start".
    trackCustomAltetraInsight("video start", properties);

    // Track in Firebase
    trackEventFirebase("video_start", properties);
  }


  /**
   * Static snapshot of the shared player, bitrate and network state, used by the buffering events.
   * Each value is turned into a string.
   */
  public static HashMap<String, String> getPlayerAnalyticsProperties(StreamingInfoListener streamingInfoListener) {
    HashMap<String, String> properties = new HashMap<>();

    SimpleExoPlayer player = CustomPlayer.Companion.getInstance().getPlayer();
    if (player != null) {
      // playbackState is the numeric ExoPlayer state constant in string form.
      properties.put("playbackState", String.valueOf(player.getPlaybackState()));
      properties.put("currentPosition", String.valueOf(player.getCurrentPosition()));
      properties.put("bufferedPosition", String.valueOf(player.getBufferedPosition()));
      // Audio buffered ahead of playback, in milliseconds. For example, a buffered
      // position of 12000 and a current position of 9000 give 3000.
      properties.put("bufferRemaining", String.valueOf(player.getBufferedPosition() - player.getCurrentPosition()));
      properties.put("bufferedPercentage", String.valueOf(player.getBufferedPercentage()));
      // String.valueOf turns a null playback error into the text "null", so the key is present
      // even without an error.
      properties.put("playBackError", String.valueOf(player.getPlaybackError()));
      // The cause message is added only when both the error and its cause exist. The message
      // itself may still be null.
      if (player.getPlaybackError() != null && player.getPlaybackError().getCause() != null) {
        properties.put("playBackErrorCause", player.getPlaybackError().getCause().getMessage());
      }
    }

    if (streamingInfoListener != null) {
      properties.put("observedBitrate", String.valueOf(streamingInfoListener.getObservedBitrate()));
    }
    properties.put("isConnected", String.valueOf(ConnectivityUtil.isConnected()));
    properties.put("time", TimeUtil.getCurrentDateTime());
    // The last known IP is stored as is, and may be null.
    properties.put("ip", NetworkReceiver.lastIp);
    properties.put("internetConnectionType", ConnectivityUtil.getConnectionType());

    // The mobile subtype is added only when the connection type equals the mobile constant.
    if (ConnectivityUtil.getConnectionType().equals(ConnectivityUtil.MOBILE_CONNECTION)) {
      properties.put("mobileConnectionType", ConnectivityUtil.getMobileConnectionType());
    }

    return properties;
  }


  /**
   * Track that a cast has started
   *
   * @param properties .
   */
  public void trackCastStart(HashMap<String, String> properties) {

    // Same pattern as trackVideoStart, with chromecast-specific action and label.
    if (properties != null) {
      FirebaseCrashlytics.getInstance().log("trackChromecastStart properties=" + properties.toString());
    }

    Analytics.notifyUxActive();

    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("chromecast playback start")
              .setLabel("chromecast start");
      if (properties != null) {
        builder.setAll(properties);
      }
      mAnalyticsTracker.send(builder.build());
    }

    // This Altetra event name is the one trackCastStop passes to trackActiveTime, so the two
    // strings must stay identical.
    trackCustomAltetraInsight("chromecast playback start", properties);

    // Track in Firebase
    trackEventFirebase("chromecast_playback_start", properties);
  }


  /**
   * Track that a cast has stopped
   *
   * @param properties .
   */
  public void trackCastStop(HashMap<String, String> properties) {

    if (properties != null) {
      FirebaseCrashlytics.getInstance().log("trackChromecastStop properties=" + properties.toString());
    }

    Analytics.notifyUxInactive();

    if (mAnalyticsTracker != null) {
      HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
              .setCategory("Android App")
              .setAction("chromecast playback stop")
              .setLabel("chromecast stop");
      if (properties != null) {
        builder.setAll(properties);
      }
      mAnalyticsTracker.send(builder.build());
    }

    trackCustomAltetraInsight("chromecast playback stop", properties);
    // Closes the active-time span opened by the start event sent from trackCastStart.
    trackActiveTimeAltetraInsight("chromecast playback start");

    // Track in Firebase
    trackEventFirebase("chromecast_playback_stop", properties);
  }


  /**
   * removeCallbacksAndMessages(null) drops every pending post on this handler, including the next
   * heartbeat. Nulling the field then lets a later start build a new loop.
   */
  private void clearPlayingTimer() {
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }


  
  /**
   * The heartbeat stops while buffering. It restarts only when trackAudioStatus next gets
   * "live_stream_start".
   */
  public void trackBufferInterruptionStarted(StreamingInfoListener streamingInfoListener) {
    clearPlayingTimer();

    HashMap<String, String> properties = getPlayerAnalyticsProperties(streamingInfoListener);
    // The same properties go both to Crashlytics as a non-fatal record and to Firebase as an
    // event.
    trackNonFatalException(EVENT_BUFFERING_INTERRUPTION_STARTED, properties);

    // Track in Firebase
    trackEventFirebase(EVENT_BUFFERING_INTERRUPTION_STARTED, properties);
  }


  /**
   * Records the event as a non-fatal Crashlytics exception without throwing anything. The event
   * name becomes the first stack frame, and each property becomes one extra frame with the key as
   * the class and the value as the method ("null" for a null value). Every frame uses line 0.
   */
  private void trackNonFatalException(String errorStr, HashMap<String, String> map) {
    // The stack captured by new Exception is replaced below, so the report shows only the
    // synthetic frames.
    Exception e = new Exception();

    StackTraceElement element = new StackTraceElement(errorStr, "", "", 0);

    List<StackTraceElement> stackTraceElementList = new ArrayList<>();
    stackTraceElementList.add(element);

    for (Map.Entry<String, String> entry : map.entrySet()) {
      StackTraceElement el = new StackTraceElement(entry.getKey(), String.valueOf(entry.getValue()), "", 0);
      stackTraceElementList.add(el);
    }

    // The one-element array already holds the event frame. toArray reuses it when the list has
    // only that frame, and allocates a correctly sized array when properties add more.
    e.setStackTrace(stackTraceElementList.toArray(new StackTraceElement[]{element}));

    // recordException reports the exception to Crashlytics as non-fatal. Nothing is thrown, so
    // playback carries on.
    FirebaseCrashlytics.getInstance().recordException(e);
  }


  /**
   * The duration comes from the caller, and its unit is whatever the caller measured.
   */
  public void trackBufferInterruptionEnded(StreamingInfoListener streamingInfoListener,
                                           long bufferingInterruptionDuration) {
    HashMap<String, String> properties = getPlayerAnalyticsProperties(streamingInfoListener);
    // Added after the snapshot, so it appears in the Crashlytics frames and the Firebase
    // parameters alike.
    properties.put("bufferingInterruptionDuration", String.valueOf(bufferingInterruptionDuration));

    trackNonFatalException(EVENT_BUFFERING_INTERRUPTION_ENDED, properties);

    // Track in Firebase
    trackEventFirebase(EVENT_BUFFERING_INTERRUPTION_ENDED, properties);
  }


  /**
   * Firebase-only event with the old and new stream URLs and the current connection type.
   */
  public void trackP2PUse(String oldUrl, String newUrl) {
    HashMap<String, String> properties = new HashMap<>();
    properties.put("old_url", oldUrl);
    properties.put("new_url", newUrl);
    properties.put("current_connection", ConnectivityUtil.getConnectionType());
    trackEventFirebase("debug_got_p2p_url", properties);
  }


  /**
   * A page view is marked by type "pgv" from the no-argument builder and a "loc" value holding the
   * screen name.
   */
  private void trackPageViewAltetraInsight(String screenName, HashMap<String, String> properties) {
    MyEventBuilder myInsightBuilderPageView = new MyEventBuilder();
    myInsightBuilderPageView.set("loc", screenName);

    myInsightBuilderPageView = setDefaultCustomParameterAltetraInsight(myInsightBuilderPageView);
    myInsightBuilderPageView = setPropertiesAltetraInsight(myInsightBuilderPageView, properties);
    FirebaseCrashlytics.getInstance().log("AltetraInsight Event=" + myInsightBuilderPageView.build().toString());
    mAltetraInsightTracker.trackEvent(myInsightBuilderPageView.build());
  }


  /**
   * trackShare passes null properties, so the call to setPropertiesAltetraInsight below leaves the
   * builder unchanged.
   */
  private void trackShareAltetraInsight(String target, String network,
                                       HashMap<String, String> properties) {
    MyEventBuilder myInsightBuilderShare = new MyEventBuilder("Share");
    myInsightBuilderShare = setDefaultCustomParameterAltetraInsight(myInsightBuilderShare);

    // Null target or network values are left out rather than sent as empty parameters.
    if (target != null) {
      myInsightBuilderShare.setCustomParameter("Target", target);
    }
    if (network != null) {
      myInsightBuilderShare.setCustomParameter("Network", network);
    }

    myInsightBuilderShare = setPropertiesAltetraInsight(myInsightBuilderShare, properties);

    FirebaseCrashlytics.getInstance().log("AltetraInsight Event=" + myInsightBuilderShare.build().toString());
    mAltetraInsightTracker.trackEvent(myInsightBuilderShare.build());
  }


  /**
   * The event is tracked under eventStr both as its "typ" value and as the name given to
   * trackEvent.
   */
  private void trackCustomAltetraInsight(String eventStr, HashMap<String, String> properties) {
    MyEventBuilder myInsightBuilderCustom = new MyEventBuilder(eventStr);
    myInsightBuilderCustom = setDefaultCustomParameterAltetraInsight(myInsightBuilderCustom);
    myInsightBuilderCustom = setPropertiesAltetraInsight(myInsightBuilderCustom, properties);

    FirebaseCrashlytics.getInstance().log("AltetraInsight Event=" + myInsightBuilderCustom.build().toString());
    mAltetraInsightTracker.trackEvent(eventStr,
            myInsightBuilderCustom.build());
  }

  /**
   * The name must equal that of an earlier start event for Altetra to match the active-time span.
   */
  private void trackActiveTimeAltetraInsight(String startEventName) {
    mAltetraInsightTracker.trackActiveTime(startEventName);
  }


  /**
   * Adds the same app name, version and build number to every Altetra event. The builder is changed
   * in place and returned for chaining.
   */
  private MyEventBuilder setDefaultCustomParameterAltetraInsight(
          MyEventBuilder myInsightBuilder) {
    myInsightBuilder.setCustomParameter("gaa-appName", "Radio La Red");
    myInsightBuilder.setCustomParameter("gaa-appVersion", "5.0.3");
    myInsightBuilder.setCustomParameter("gaa-appBuildNumber", String.valueOf(1600866636));
    return myInsightBuilder;
  }


  /**
   * A null or empty map returns the builder untouched. Otherwise each entry becomes a custom
   * parameter, null values included.
   */
  private MyEventBuilder setPropertiesAltetraInsight(MyEventBuilder myInsightBuilder,
                                              HashMap<String, String> properties) {
    // Add the properties as custom parameters to the tracked event.
    if (properties != null && properties.size() > 0) {

      for (Map.Entry<String, String> entry : properties.entrySet()) {
        myInsightBuilder.setCustomParameter(entry.getKey(), entry.getValue());
      }
    }

    return myInsightBuilder;
  }


  /**
   * A null event name logs nothing. A null or empty map logs the event with no bundle.
   */
  private void trackEventFirebase(String event, HashMap<String, String> properties) {

    if (event != null) {
      // Spaces become underscores after lowercasing. For example, "Page View" becomes "page_view"
      // and "chromecast playback start" becomes "chromecast_playback_start".
      String eventLower = event.toLowerCase().replace(" ", "_");

      if (properties != null && properties.size() > 0) {
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry : properties.entrySet()) {
          String value = entry.getValue();
          // Values of 100 characters or more are cut to their first 99. A 150-character URL is
          // sent as 99 characters, while a 99-character value passes unchanged.
          if (value != null && value.length() >= 100) {
            value = value.substring(0, 99);
          }
          // Null values are put into the bundle as null strings rather than skipped.
          bundle.putString(entry.getKey(), value);
        }
        mFirebaseAnalytics.logEvent(eventLower, bundle);
      } else {
        mFirebaseAnalytics.logEvent(eventLower, null);
      }

    }
  }



}
