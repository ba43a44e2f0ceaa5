/*
 * Collects playback quality metrics for a single media session and posts them as JSON to a
 * tracking server. A static init creates the one shared instance, which owns a MetricsObject,
 * starts a one-second timer that feeds it elapsed time, and fetches location data from an IP
 * lookup service. finish sends a last report, cancels both timers and clears the instance. Player
 * callbacks such as loading, ready, play, pause and buffering change the MetricsObject's state and
 * flags, and some of them send a report at once. After play, a one-minute timer sends a report
 * every sixty seconds.
 */
package com.bravavel.lsdmetrics;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class LSDMetrics {
  /**
   * Shared by both the IP lookup and the report sends. The check runs before the increment, so
   * counts 0 to 30 all pass, which allows up to 31 retries after a first failure.
   */
  private final int RETRY_POLICY_MAX = 30;
  private final String SERVER_TRACK = "http://tracker.metrics.example/track";

  /**
   * Controls the toast messages that trace each public call.
   */
  private static boolean debug;

  private Context context;
  private final String TAG = getClass().getSimpleName();

  private CountDownTimer timerGeneral;

  private CountDownTimer timerPlaying;

  private static LSDMetrics instance;

  private MetricsObject metricsObject;

  private int retryPolicyCount = 0;

  public static LSDMetrics init(Context context, int accountId, String trackingName) {
    // Calling init again first finishes the old session, which sends its last report and stops its
    // timers before the new instance is built.
    if (instance != null) finish();

    instance = new LSDMetrics();

    instance.metricsObject = new MetricsObject(context, accountId, trackingName);
    // The application context is kept for the lifetime of the instance, while MetricsObject uses
    // the passed context only inside its constructor.
    instance.context = context.getApplicationContext();

    instance.loadIPData();
    instance.initGeneralTimer();

    if (debug) Toast.makeText(instance.context, "Called: init()", Toast.LENGTH_SHORT).show();

    return instance;
  }

  public static void finish() {
    if (instance == null) return;
    if (debug) Toast.makeText(instance.context, "Called: finish()", Toast.LENGTH_SHORT).show();
    // The final report is built before the MetricsObject is cleared, because sendDataToServer
    // returns early once it is null.
    instance.sendDataToServer();

    instance.finishGeneralTimer();
    instance.finishTimerPlaying();

    instance.metricsObject = null;
    instance = null;
  }

  private void loadIPData() {
    if (instance == null) return;

    // Reads city, country code, ISP and timezone from the lookup's JSON reply asynchronously. Any
    // key missing from the reply leaves the matching field as it was.
    Ion.with(context)
            .load("http://ip-api.com/json")
            .asJsonObject()
            .setCallback(new FutureCallback<JsonObject>() {
              @Override
              public void onCompleted(Exception e, JsonObject result) {
                if (e != null) {
                  e.printStackTrace();

                  // On error the lookup calls itself again until the shared count passes the
                  // maximum. A later success of either request resets the count to zero.
                  if (retryPolicyCount <= RETRY_POLICY_MAX) {
                    retryPolicyCount++;
                    loadIPData();
                  }
                }

                // metricsObject is null after finish, so a reply that arrives late is dropped.
                if (result == null || metricsObject == null) return;

                if (result.has("city")) {
                  metricsObject.setCity(result.get("city").getAsString());
                }

                if (result.has("countryCode")) {
                  metricsObject.setCountryCode(result.get("countryCode").getAsString());
                }

                if (result.has("isp")) {
                  metricsObject.setIsp(result.get("isp").getAsString());
                }

                if (result.has("timezone")) {
                  metricsObject.setTimezone(result.get("timezone").getAsString());
                }

                retryPolicyCount = 0;
              }
            });
  }

  private void sendDataToServer() {
    if (instance == null || instance.metricsObject == null) return;
    if (debug) Toast.makeText(instance.context, "Hitting server", Toast.LENGTH_SHORT).show();

    // The current state becomes the report's event field, so minute reports after play carry
    // "playing".
    final JsonObject jsonObject = instance.metricsObject.toJsonObject(metricsObject.getState());
    // resetear tiempos parciales ante cada request
    instance.metricsObject.resetPartials();

    sendDataToServer(jsonObject);
  }

  private void sendDataToServer(final JsonObject jsonObject) {
    Log.i(TAG, "Sending JSON: " + jsonObject);

    // A retry resends the same JsonObject, so it carries the counter values from when the report
    // was first built, not newer ones.
    Ion.with(context)
            .load(SERVER_TRACK)
            .setJsonObjectBody(jsonObject)
            .asString()
            .setCallback(new FutureCallback<String>() {
              @Override
              public void onCompleted(Exception e, String result) {
                if (e != null) {
                  e.printStackTrace();

                  if (retryPolicyCount <= RETRY_POLICY_MAX) {
                    retryPolicyCount++;
                    sendDataToServer(jsonObject);
                  }
                }

                if (result != null) {
                  retryPolicyCount = 0;

                  Log.i(TAG, "Response: " + result);
                }

              }
            });
  }

  private void initGeneralTimer() {
    if (timerGeneral != null) return;

    // With Long.MAX_VALUE as the total, the countdown in practice never ends. onFinish therefore
    // does nothing, and the timer runs until finishGeneralTimer cancels it.
    long tiempoMaximo = Long.MAX_VALUE;
    long tickInterval = 1000L;

    timerGeneral = new CountDownTimer(tiempoMaximo, tickInterval) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (instance == null || instance.metricsObject == null) return;

        // Each tick adds 1000 ms to whichever counters currently apply, so measured times are
        // whole seconds.
        instance.metricsObject.computeSecond();
      }

      @Override
      public void onFinish() {
        // ignored
      }
    };

    timerGeneral.start();
  }

  private void finishGeneralTimer() {
    if (timerGeneral != null) {
      timerGeneral.cancel();
      timerGeneral = null;
    }
  }

  private void initTimerPlaying() {
    // The guard keeps repeated play calls from starting a second minute timer. pause does not stop
    // this timer, so reports keep coming every minute.
    if (timerPlaying != null) return;

    long tiempoMaximo = Long.MAX_VALUE;
    long tickInterval = 60000L;

    timerPlaying = new CountDownTimer(tiempoMaximo, tickInterval) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (metricsObject == null) return;

        // sequence starts at -1, so the first minute tick makes it 0 and later ticks give 1, 2, 3.
        metricsObject.addSequence();
        sendDataToServer();
      }

      @Override
      public void onFinish() {
        // ignored
      }
    };

    timerPlaying.start();
  }

  private void finishTimerPlaying() {
    if (timerPlaying != null) {
      timerPlaying.cancel();
      timerPlaying = null;
    }
  }

  public void ready() {
    if (metricsObject == null) return;

    metricsObject.setState(MetricsObject.STATE_READY);
    sendDataToServer();
    if (debug) Toast.makeText(instance.context, "Called: ready()", Toast.LENGTH_SHORT).show();
  }

  public void loading() {
    if (metricsObject == null) return;

    metricsObject.setState(MetricsObject.STATE_LOADING);
    // Start-up time is measured from this call: qosStarting restarts at zero and grows by 1000 on
    // each general tick while the state stays loading-media.
    metricsObject.resetLoading();
    sendDataToServer();
    if (debug) Toast.makeText(instance.context, "Called: loading()", Toast.LENGTH_SHORT).show();
  }

  public void buffering() {
    if (metricsObject == null) return;

    // Only sets a flag that the one-second tick reads; no report is sent.
    metricsObject.setBuffering(true);
    if (debug) Toast.makeText(instance.context, "Called: buffering()", Toast.LENGTH_SHORT).show();
  }

  public void stopBuffering() {
    if (metricsObject == null) return;

    metricsObject.setBuffering(false);
    if (debug) Toast.makeText(instance.context, "Called: stopBuffering()", Toast.LENGTH_SHORT).show();
  }

  public void play() {
    if (metricsObject == null) return;

    metricsObject.setState(MetricsObject.STATE_PLAYING);
    metricsObject.setPlaying(true);
    initTimerPlaying();
    if (debug) Toast.makeText(instance.context, "Called: play()", Toast.LENGTH_SHORT).show();
  }

  public void pause() {
    if (metricsObject == null) return;

    // Only the played counter stops. The state stays playing, so minute reports still carry that
    // event.
    metricsObject.setPlaying(false);
    if (debug) Toast.makeText(instance.context, "Called: pause()", Toast.LENGTH_SHORT).show();
  }

  public void setBitrate(int bitrate) {
    if (metricsObject == null) return;

    // Stored as text, so it is sent as a JSON string rather than a number.
    metricsObject.setBitrate(String.valueOf(bitrate));
  }

  public void setStreamingUrl(String streamingUrl) {
    if (metricsObject == null) return;

    metricsObject.setStreamingFile(streamingUrl);
  }
}
