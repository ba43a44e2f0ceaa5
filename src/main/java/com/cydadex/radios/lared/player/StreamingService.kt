/*
 * Plays a live audio stream through the shared CustomPlayer singleton inside a started and bound
 * Android service, keeps it in the foreground with a notification, and reports playback analytics.
 * A start intent carries a Streaming; processStartRequest records its URL, requests audio focus
 * and calls startStreaming, which attaches the player listener, marks the state PLAYING, shows the
 * notification and holds a Wi-Fi lock for http or https URLs. Player callbacks then report
 * buffering, start and stop events, and a ready-and-playing state starts a 15-second status loop
 * on mAnalyticsHandler. Stop intents, player errors and onDestroy cancel that loop, drop the Wi-Fi
 * lock and abandon focus. mState and mAudioFocus tie the focus callbacks to
 * configAndStartMediaPlayer.
 */
package com.cydadex.radios.lared.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Address
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.telephony.TelephonyManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.BaseActivity
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.RequestListener
import com.cydadex.radios.lared.network.api.AnalyticsApiClient
import com.cydadex.radios.lared.network.api.model.Streaming
import com.cydadex.radios.lared.network.api.model.TrackingAudioInfo
import com.cydadex.radios.lared.network.api.model.TrackingVersionInfo
import com.cydadex.radios.lared.util.AppSharedPref
import com.cydadex.radios.lared.util.ApplicationInfo
import com.cydadex.radios.lared.util.NetworkUtil

import java.util.HashMap
import java.util.TimeZone
import java.util.UUID

class StreamingService : Service(), AudioFocusManager.AudioFocusManagerListener {

    ///////////////////////////////////
    // Static Class Keys / Variables //
    ///////////////////////////////////
    companion object {

        /**
         * Log tag taken from the class's simple name.
         */
        val TAG: String = StreamingService::class.java.simpleName

        /**
         * Action of the broadcast sent by broadcastAction, with the ACTION_STOP key set to true as
         * its extra.
         */
        const val STREAMING_ACTION = "com.cydadex.radios.lared.action.STREAMING_ACTION"
        val ACTION_START = "com.cydadex.radios.lared.action.START"
        const val ACTION_STOP = "com.cydadex.radios.lared.action.STOP"
        /**
         * Sent by the notification's stop button; onStartCommand pauses any playing audio note and
         * then forces a stop.
         */
        val ACTION_STOP_FROM_NOTIFICATION = "com.cydadex.radios.lared.action.STOP_FROM_NOTIFICATION"
        private const val NO_ACTION = "com.cydadex.radios.lared.NO_ACTION"
        private const val EXTRA_STREAMING = "streaming"
        private const val WIFI_LOCK_TAG = "com.cydadex.radios.lared.WIFI_LOCK"
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "streaming_channel"

        /**
         * Held in the companion, so it is shared by the whole process and outlives any one service
         * instance; it is set through playingAudio.
         */
        var playingAudio = false

        fun playingAudio(flag: Boolean) {
            playingAudio = flag
        }

        /**
         * With a null streaming no extra is added, so intent.extras stays null and
         * processStartRequest replays the Streaming it already holds.
         */
        fun newIntentStart(context: Context, streaming: Streaming?): Intent {
            Intent(context, StreamingService::class.java).let { i ->
                i.action = ACTION_START
                streaming?.let { s -> i.putExtra(EXTRA_STREAMING, s) }
                return i
            }
        }

        /**
         * The stop this intent asks for only takes effect while mState is PLAYING, because it is
         * processed with force false.
         */
        fun newIntentStop(context: Context): Intent {
            Intent(context, StreamingService::class.java).let { i ->
                i.action = ACTION_STOP
                return i
            }
        }
    }

    //////////////////
    // Inner Classes //
    //////////////////

    // Indicates the state our service:
    enum class StreamingState {
        STOPPED,          // Media Player Released
        PLAYING           // Playing audio
    }

    /**
     * Returned from onBind, so bound clients get the service instance itself and can call
     * updateNotification, setAddress and setDeviceId directly.
     */
    inner class StreamingBinder : Binder() {
        val service: StreamingService
            get() = this@StreamingService
    }

    ///////////////////
    // Class Members //
    ///////////////////

    val isPlaying get() = mState == StreamingState.PLAYING
    /**
     * Last station started; kept across requests so an extra-less start intent can replay it.
     */
    private var mStreaming: Streaming? = null
    /**
     * Kept after setUpAsForeground so updateNotification can rebuild the same notification with
     * new text.
     */
    private var mNotificationBuilder: NotificationCompat.Builder? = null
    /**
     * Created in onCreate, acquired in startStreaming for network URLs and released in
     * releaseResources.
     */
    private var mWifiLock: WifiManager.WifiLock? = null
    private var mState = StreamingState.STOPPED
    private val mBinder = StreamingBinder()
    private var mNotificationManager: NotificationManager? = null
    private var mAudioFocusManager: AudioFocusManager? = null
    /**
     * Starts without focus, so the first requestAudioFocus always asks AudioFocusManager.
     */
    private var mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK
    /**
     * One tracking session per service instance, built in setupTrackingInfo; its sequence is reset
     * on each live_stream_start.
     */
    private var mTrackingInfo: TrackingAudioInfo? = null
    /**
     * Passed to AnalyticsManager on audio start and stop; filled with streamingURL and isLiveFeed
     * in processStartRequest.
     */
    private var mStreamingData: HashMap<String, String>? = null
    /**
     * Receives HLS manifests from the player listener and supplies observedBitrate to the status
     * loop.
     */
    private var mInfoListener: StreamingInfoListener? = null

    private var mPlayerNeedsPrepare = false

    /**
     * Runs the periodic status Runnable; it is created in onCreate, so it posts to the thread that
     * created the service.
     */
    private var mAnalyticsHandler: Handler? = null
    /**
     * Positions sent in the previous status report, used to compute the partial deltas in
     * mSendStreamingStatus.
     */
    private var mLastCurrentPosition = 0L
    private var mLastBufferedPosition = 0L

    /**
     * Wall-clock time in milliseconds when buffering began; 0 means no buffering interruption is
     * pending.
     */
    private var mBufferingInterruptionStart = 0L

    /**
     * False when the application is not a MyApplication or has no lifecycle listener, so in those
     * cases the player is kept unless a release is forced.
     */
    private val isInBackground: Boolean
        get() {
            application?.let {
                val app = it as? MyApplication
                return app?.lifecycleListener?.isInBackground ?: false
            }
            return false
        }

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so each access returns the same PendingIntent
     * with its extras refreshed; the flags reopen MainActivity in a fresh task.
     */
    private val mainActivityPendingIntent: PendingIntent
        get() {
            val intent = MainActivity.newIntent(applicationContext, true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * setupTrackingInfo must run here because processStartRequest dereferences mStreamingData with
     * !!, and that map is only created there.
     */
    override fun onCreate() {
        Log.i(TAG, "Creating service")
        // Configuring Wifi Lock:
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A full-mode lock that keeps Wi-Fi up while the screen is off during network streaming.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG)

        // Create the Notification Manager
        mNotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Setup Audio Focus
        mAudioFocusManager = AudioFocusManager(applicationContext, this)
        mInfoListener = StreamingInfoListener(applicationContext)

        setupTrackingInfo()

        mAnalyticsHandler = Handler()
    }

    /**
     * Releases with force true, so the player is released even when the app is in the foreground.
     */
    override fun onDestroy() {
        mState = StreamingState.STOPPED
        // Service is being killed, so make sure we release our resources
        releaseResources(true, true)
        abandonAudioFocus()
        stopTrackingStatus()
    }

    /**
     * A null intent gives a null action and falls to the else branch. For ACTION_START the action
     * is non-null, so intent!! cannot fail. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        intent?.action.let {
            when {
                it == ACTION_STOP -> processStopRequest(false)
                it == ACTION_START -> processStartRequest(intent!!)
                it == ACTION_STOP_FROM_NOTIFICATION -> {

                    // Stop audio note if playing
                    if (AudioNoteManager.instance.player?.isPlaying == true) {
                        AudioNoteManager.instance.pause()
                    }

                    // force true stops and releases the player even when mState is already
                    // STOPPED.
                    processStopRequest(true)
                    Log.d(TAG, "No action set")
                }
                else -> Log.d(TAG, "No action set")
            }
        }

        return Service.START_NOT_STICKY
    }

    /**
     * Ignored while PLAYING: a second start intent for another station does nothing until a stop
     * has been processed.
     */
    private fun processStartRequest(intent: Intent) {

        if (mState == StreamingState.STOPPED) {

            // If we're switching between different stations of cities  this
            // will have extras that contain the data for the city to be played
            if (intent.extras != null) {
                // The cast assumes any extras bundle holds a Streaming under EXTRA_STREAMING.
                mStreaming = intent.getSerializableExtra(EXTRA_STREAMING) as Streaming
                Log.i(TAG, "New Start")
            } else {
                // If the mPlayer is stopped this should
                // restart the give service.
                Log.i(TAG, "Restart")
            }

            // actually play the song
            // See if within the contents of the file or the url
            // there is data.
            if (mStreaming != null) {
                Log.i(TAG, "Playing from URL/path: " + mStreaming!!.url)
                // Records the stream URL in the tracking session so later status reports carry it.
                mTrackingInfo?.let {
                    it.streamingFile = mStreaming!!.url
                }

                // A streaming with a null URL is stored as an empty one; startStreaming then stops
                // the service.
                mStreamingData!!["streamingURL"] = mStreaming!!.url ?: ""
                mStreamingData!!["isLiveFeed"] = "true"

                // Request audio focus for playback, this does not
                // maintain the lock, that is done through the
                // media player.
                requestAudioFocus()

                // Focus is requested before startStreaming, so configAndStartMediaPlayer sees
                // FOCUSED when the manager grants it.
                startStreaming()
            }
        }

    }

    /**
     * Without force this only acts while PLAYING, and it then releases the player only if the app
     * is in the background; with force the player is always released.
     */
    private fun processStopRequest(force: Boolean) {
        if (force || mState == StreamingState.PLAYING) {
            mState = StreamingState.STOPPED

            // Let go of all resources...
            releaseResources(true, force)
            stopTrackingStatus()
            abandonAudioFocus()

            // Send a PlayerIntent so the app will know we have finished.
            broadcastAction()

            // Passing true also removes the ongoing notification posted by setUpAsForeground.
            stopForeground(true)
        }
    }

    /**
     * Lets the app's receivers learn that playback stopped.
     */
    private fun broadcastAction() {
        Log.d(TAG, "Broadcast stop action sent")
        val intent = Intent()
        intent.action = STREAMING_ACTION
        intent.putExtra(ACTION_STOP, true)
        sendBroadcast(intent)
    }

    /**
     * Removes the player and cleans it up to be used again.
     *
     * @param releaseMediaPlayer Release the MediaPlayer as well
     */
    private fun releaseResources(releaseMediaPlayer: Boolean, force: Boolean) {
        // release the Media Player
        if (force || releaseMediaPlayer && CustomPlayer.instance.player != null && isInBackground) {
            // && binds tighter than ||, so the player is released when force is true, or when the
            // player exists and the app is in the background. For example, force false with the
            // app in the foreground keeps the player.
            CustomPlayer.instance.release()
        }
        // we can also release the Wifi Lock, if we're holding it
        if (mWifiLock!!.isHeld) {
            // Checking isHeld first avoids releasing a lock that is not held.
            mWifiLock!!.release()
        }
    }

    /**
     * If the manager is null or refuses, mAudioFocus stays unchanged and a later call asks again.
     */
    private fun requestAudioFocus() {
        if (mAudioFocus != AudioFocus.FOCUSED) {
            val hasFocus = mAudioFocusManager?.requestFocus()

            if (hasFocus ?: false) {
                mAudioFocus = AudioFocus.FOCUSED
            }
        }
    }

    /**
     * mAudioFocus only falls back to NO_FOCUS_NO_DUCK when the manager confirms that focus was
     * abandoned.
     */
    private fun abandonAudioFocus() {
        if (mAudioFocus == AudioFocus.FOCUSED) {
            val isAbandoned = mAudioFocusManager?.abandonFocus()

            if (isAbandoned ?: false) {
                mAudioFocus = AudioFocus.NO_FOCUS_NO_DUCK
            }
        }
    }

    /**
     * Resumes only if the service still thinks it is PLAYING, which is how a pause caused by
     * losing focus is undone.
     */
    override fun onGainedAudioFocus() {
        mAudioFocus = AudioFocus.FOCUSED

        if (mState == StreamingState.PLAYING) {
            configAndStartMediaPlayer()
        }
    }

    /**
     * Only reacts while the player wants to play. With canDuck the state becomes
     * NO_FOCUS_CAN_DUCK, and configAndStartMediaPlayer then keeps playing at the same volume.
     */
    override fun onLostAudioFocus(canDuck: Boolean) {
        mAudioFocus = if (canDuck) AudioFocus.NO_FOCUS_CAN_DUCK else AudioFocus.NO_FOCUS_NO_DUCK
        if (CustomPlayer.instance.player != null && CustomPlayer.instance.player!!.playWhenReady) {
            configAndStartMediaPlayer()
        }
    }

    /**
     * Pauses only in NO_FOCUS_NO_DUCK. Both FOCUSED and NO_FOCUS_CAN_DUCK reach the last branch
     * and set playWhenReady to true if it was false.
     */
    private fun configAndStartMediaPlayer() {
        if (CustomPlayer.instance.player == null) {
            return
        } else if (mAudioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
            // If we don't have audio focus and can't duck,
            // we have to pause, even if mState is State.Playing.
            // But we stay in the Playing state
            // so that we know we have to resume playback once we
            // get the focus back.
            if (CustomPlayer.instance.player!!.playWhenReady) {
                CustomPlayer.instance.player!!.playWhenReady = false
            }
            return
        } else if (!CustomPlayer.instance.player!!.playWhenReady) {
            CustomPlayer.instance.player!!.playWhenReady = true
        }
    }

    private fun startStreaming() {

        var streamUri = false

        // With both flags false, releaseResources never releases the player here; it only drops
        // the Wi-Fi lock.
        mState = StreamingState.STOPPED
        releaseResources(
            releaseMediaPlayer = false,
            force = false
        )   // release everything except MediaPlayer

        if (mStreaming!!.url != null) {

            // Sets mState to PLAYING even when CustomPlayer has no player, in which case no
            // listener is attached.
            preparePlayer()

            // Determine whether we are
            // locally playing or if we are
            // streaming files.
            streamUri = mStreaming!!.url!!.startsWith("http:")
                || mStreaming!!.url!!.startsWith("https:")

            setUpAsForeground()

            // Streaming with WIFI
            if (streamUri) {
                // The releaseResources call above has already dropped the lock, so it is acquired
                // here from a released state.
                mWifiLock!!.acquire()
            } else
                if (mWifiLock!!.isHeld) {
                    mWifiLock!!.release()
                }
        } else {
            // There is no URL to stream, so stop the service.
            processStopRequest(true)
        }
    }

    /**
     * Does not prepare the player; it only attaches playerEventListener and marks the service
     * PLAYING.
     */
    private fun preparePlayer() {
        CustomPlayer.instance.player?.addListener(playerEventListener)
        mState = StreamingState.PLAYING
    }

    private val playerEventListener = object : Player.EventListener {
        override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
            // Only HLS manifests are forwarded, from which the info listener derives the bitrate.
            if (manifest is HlsManifest) {
                mInfoListener?.setHlsManifest(manifest)
            }
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray,
            trackSelections: TrackSelectionArray
        ) {

        }

        override fun onLoadingChanged(isLoading: Boolean) {

        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, state: Int) {

            Log.d(TAG, "onStateChanged playWhenReady=$playWhenReady state=$state")

            when (state) {
                Player.STATE_IDLE -> {
                    Log.d(TAG, "Player.STATE_IDLE")
                }
                Player.STATE_BUFFERING -> {
                    Log.d(TAG, "Player.STATE_BUFFERING")
                    MyApplication.getInstance()?.lsdMetrics?.buffering()
                    // Marks the start of a stall so the next STATE_READY can report its length.
                    mBufferingInterruptionStart = System.currentTimeMillis()
                    AnalyticsManager.getInstance().trackBufferInterruptionStarted(mInfoListener)
                }
                Player.STATE_READY -> {
                    Log.d(TAG, "Player.STATE_READY")

                    // For example, buffering from 10,000 ms to 13,500 ms reports a duration of 3,
                    // because integer division truncates to whole seconds. The reset to 0 stops a
                    // later ready state from reporting the same stall twice.
                    if (mBufferingInterruptionStart > 0) {
                        val duration = (System.currentTimeMillis() - mBufferingInterruptionStart) / 1000
                        AnalyticsManager.getInstance().trackBufferInterruptionEnded(mInfoListener, duration)
                        mBufferingInterruptionStart = 0L
                    }

                    // Sent on every ready transition, whether playing or paused.
                    trackEvent("ready")

                    MyApplication.getInstance()?.lsdMetrics?.stopBuffering()

                    if (playWhenReady) {
                        MyApplication.getInstance()?.lsdMetrics?.play()
                        // This event resets the sequence and starts the 15-second status loop
                        // through trackEvent.
                        trackEvent("live_stream_start")
                        AnalyticsManager.getInstance().trackAudioStart(mStreamingData)
                    } else {
                        MyApplication.getInstance()?.lsdMetrics?.pause()
                        // This event cancels the status loop through trackEvent.
                        trackEvent("live_stream_stop")
                        AnalyticsManager.getInstance().trackAudioStop(mStreamingData)
                    }

                    if (BaseActivity.appNeedsUpdate) {
                        // Stops the player but leaves mState as it is.
                        CustomPlayer.instance.player?.stop()
                    }
                }
                // The stop event also cancels the status loop; focus and the Wi-Fi lock are kept.
                Player.STATE_ENDED -> {
                    mState = StreamingState.STOPPED
                    Log.d(TAG, "Player.STOPPED")
                    MyApplication.getInstance()?.lsdMetrics?.pause()
                    trackEvent("live_stream_stop")
                }
                else -> {
                }
            }
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

        }

        // Offline errors only set a flag in shared preferences and keep the player, focus and
        // status loop. Errors while connected release everything. Both paths mark the state
        // STOPPED.
        override fun onPlayerError(error: ExoPlaybackException) {
            Log.d(TAG, "Exception=" + error.message)

            val params = HashMap<String, String>()
            params["Error"] = error.message ?: "<empty>"
            params["Cause"] = error.cause?.toString() ?: "<empty>"

            AnalyticsManager.getInstance().trackOnPlayerError(params)

            if (!NetworkUtil.isConnected(this@StreamingService)) {
                AppSharedPref(this@StreamingService).setFailOnLostConnection(true)
            } else {
                // Stop and release the player for now.
                releaseResources(releaseMediaPlayer = true, force = true)
                abandonAudioFocus()
                stopTrackingStatus()
            }

            mState = StreamingState.STOPPED
        }

        override fun onPositionDiscontinuity(reason: Int) {

        }

        override fun onRepeatModeChanged(repeatMode: Int) {

        }

        override fun onSeekProcessed() {

        }

    }

    /**
     * Sets up the service as a foreground service,
     * which means the user can see the playing info
     * from the notification tab and also reduces the
     * chances of the service getting killed.
     */
    private fun setUpAsForeground() {

        val pendingIntent = mainActivityPendingIntent
        // Request code 0 and flags 0 for a service intent carrying ACTION_STOP_FROM_NOTIFICATION,
        // which is delivered to onStartCommand.
        val stopPendingIntent = PendingIntent.getService(
            this, 0, Intent(this, StreamingService::class.java)
                .setAction(ACTION_STOP_FROM_NOTIFICATION), 0
        )

        val stopButtonID: Int

        // Picks the stop icon drawable according to the platform version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stopButtonID = R.drawable.ic_stop
            Log.i(TAG, "OS >= LOLLIPOP ")
        } else {
            stopButtonID = R.drawable.ic_stop_notification_prior
        }

        // Notification channels exist from API 26; the channel is created only if it is missing,
        // at minimum importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = this
                .getSystemService(NotificationManager::class.java)

            notificationManager?.let {
                if (it.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                    val name = getString(R.string.channel_name)
                    val description = getString(R.string.channel_description)
                    val importance = NotificationManager.IMPORTANCE_MIN
                    val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance)
                    channel.description = description

                    notificationManager.createNotificationChannel(channel)
                }
            }
        }

        // The builder is kept for updateNotification. It is marked ongoing, so the user cannot
        // swipe it away while streaming.
        mNotificationBuilder = NotificationCompat.Builder(applicationContext,
            NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_app)
            .addAction(stopButtonID, "Detener", stopPendingIntent)
            .setWhen(System.currentTimeMillis())
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set accent color according API 21
            mNotificationBuilder?.setColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorAccent
                )
            )
        }

        // Keeps the service in the foreground for as long as playback runs.
        startForeground(NOTIFICATION_ID, mNotificationBuilder?.build())
    }

    /**
     * Does nothing until setUpAsForeground has created the builder; after that it reposts under
     * the same ID, replacing the visible notification.
     */
    fun updateNotification(text: String) {
        val pendingIntent = mainActivityPendingIntent

        mNotificationBuilder?.setContentText(text)
            ?.setContentIntent(pendingIntent)

        val notification = mNotificationBuilder?.build()

        notification?.let {
            mNotificationManager?.notify(NOTIFICATION_ID, it)
        }
    }

    ///////////////////////////////
    // Tracking implementation   //
    ///////////////////////////////
    private fun setupTrackingInfo() {
        // Each service creation starts a new session ID, so restarts of the service are tracked as
        // separate sessions.
        mTrackingInfo = TrackingAudioInfo()
        mTrackingInfo!!.sessionId = UUID.randomUUID().toString()
        mTrackingInfo!!.timezone = TimeZone.getDefault().id

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val carrierName = telephonyManager.networkOperatorName
        mTrackingInfo!!.isp = carrierName

        // Application Version Info
        val appInfo = ApplicationInfo.getInfo(this)
        val appVersionInfo = TrackingVersionInfo()
        appVersionInfo.name = "app-android"
        // The cast is nullable, so a missing version_name leaves the version null.
        appVersionInfo.version = appInfo["version_name"] as String?
        mTrackingInfo!!.setBrowserVersionInfo(appVersionInfo)

        // Device Version Info
        val deviceVersionInfo = TrackingVersionInfo()
        deviceVersionInfo.name = "android"
        deviceVersionInfo.version = Build.VERSION.RELEASE
        mTrackingInfo!!.osVersionInfo = deviceVersionInfo

        mTrackingInfo!!.sequence = 0

        // Must exist before any start request, because processStartRequest writes to it with !!.
        mStreamingData = HashMap()
    }

    /**
     * Fills the city and country code sent with later tracking reports; it does nothing before
     * onCreate has built mTrackingInfo.
     */
    fun setAddress(address: Address) {
        mTrackingInfo?.city = address.locality
        mTrackingInfo?.countryCode = address.countryCode
    }

    fun setDeviceId(id: String) {
        Log.d(TAG, "Device Id: $id")
        mTrackingInfo?.userId = id
    }

    /**
     * Every event is recorded locally. Only live_stream_start and live_stream_stop also control
     * the status loop; "ready" is recorded and nothing more.
     */
    private fun trackEvent(event: String) {
        mTrackingInfo?.event = event

        // Local Tracking
        AnalyticsManager.getInstance().trackAudioStatus(applicationContext, mTrackingInfo)

        when (event) {
            "live_stream_start" -> {
                mTrackingInfo?.sequence = 0
                startTrackingStatus()
            }
            "live_stream_stop" -> stopTrackingStatus()
        }
    }

    /**
     * Zeroing the baselines makes the first report's partial values equal to their totals.
     */
    private fun startTrackingStatus() {

        mLastCurrentPosition = 0L
        mLastBufferedPosition = 0L

        // Drop any pending status update so only one periodic loop runs
        stopTrackingStatus()
        // Runs one report immediately on the calling thread; its finally block schedules the next
        // one on mAnalyticsHandler.
        mSendStreamingStatus.run()
    }

    /**
     * Removes pending posts of the Runnable, which ends the loop because each run only reschedules
     * itself from inside run.
     */
    private fun stopTrackingStatus() {
        mAnalyticsHandler?.removeCallbacks(mSendStreamingStatus)
    }

    /**
     * Sends one QoS report per run and reposts itself, so exactly one chain exists after
     * startTrackingStatus.
     */
    internal var mSendStreamingStatus: Runnable = object : Runnable {
        override fun run() {
            try {
                CustomPlayer.instance.player?.let {
                    val currentPosition = it.currentPosition
                    val bufferedPosition = it.bufferedPosition
                    val playbackState = it.playbackState

                    mTrackingInfo!!.qosInfo.setPlayBackState(playbackState)
                    // Player positions are in milliseconds. For example, 30,000 last time and
                    // 45,000 now gives a partial of 15,000 and a total of 45,000.
                    mTrackingInfo!!.qosInfo.played.partial = (currentPosition - mLastCurrentPosition)
                    mTrackingInfo!!.qosInfo.played.total = currentPosition
                    mTrackingInfo!!.qosInfo.buffered.partial = (bufferedPosition - mLastBufferedPosition)
                    mTrackingInfo!!.qosInfo.buffered.total = bufferedPosition

                    mTrackingInfo!!.event = "playing"
                    mTrackingInfo!!.bitrate = mInfoListener!!.observedBitrate

                    // Each report carries a higher sequence than the previous one in the same run
                    // of playback.
                    mTrackingInfo!!.increaseSequence()
                    // The request's response and errors are both ignored, so a failed report is
                    // neither retried nor counted.
                    AnalyticsApiClient.trackAudioInfo(applicationContext, mTrackingInfo, object : RequestListener {
                        override fun onResponse() {}
                        override fun onError(exception: RequestException) {}
                    })

                    mLastCurrentPosition = currentPosition
                    mLastBufferedPosition = bufferedPosition
                }
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mAnalyticsHandler!!.postDelayed(this, (15 * 1000).toLong())
            }
        }
    }
}
