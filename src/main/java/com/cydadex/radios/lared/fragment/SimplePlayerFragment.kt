/*
 * Shows a play/pause button for a live stream, fetches stream data on every resume and drives the
 * shared CustomPlayer singleton, handing playback off to a Cast session when one connects. The
 * isPlaying flag is the shared state: the click handler, the streaming response, the cast
 * callbacks, connectivity restarts and setIsPlaying all write it. startPlayer then applies the
 * flag to playWhenReady, and updatePlayButton applies it to the icon. The host must implement
 * OnLiveNowListener, which onAttach enforces, and receives play, stop and stream-change events.
 * The cast session listener is added in onResume and removed in onPause, so cast events reach this
 * fragment only while it is resumed.
 */
package com.cydadex.radios.lared.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.media.MediaPlayer

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.firebase.iid.FirebaseInstanceId
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.cast.CastHelper
import com.cydadex.radios.lared.cast.CastMedia
import com.cydadex.radios.lared.fragment.dialog.HiddenDebugInfoDialogFragment
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.LiveNowApiClient
import com.cydadex.radios.lared.network.api.model.Streaming
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.receiver.NetworkReceiver
import com.cydadex.radios.lared.util.ApplicationInfo
import com.cydadex.radios.lared.util.GoogleApiUtils

/**
 * Also acts as the single static connectivity-restart handler of NetworkReceiver while attached.
 */
class SimplePlayerFragment : Fragment(), NetworkReceiver.OnRestartConnectivity {

    /**
     * Used only as the thumbnail when castMedia builds the item to cast.
     */
    protected var castImageUrl: String? = null
    /**
     * Holds the last non-null response from requestStreamingUrl; a null response keeps the
     * previous value. The click handler refuses to play while its url is null.
     */
    private var liveStreaming: Streaming? = null
    /**
     * Released and cleared in onDestroy.
     */
    var mediaPlayer: MediaPlayer? = null
    private var playerView: PlayerView? = null
    private var playButton: ImageView? = null
    private var listener: OnLiveNowListener? = null

    /**
     * Desired playback state, applied to the player by startPlayer and to the icon by
     * updatePlayButton.
     */
    private var isPlaying = false
    /**
     * Applied with SRC_IN, so the drawable keeps its alpha shape but every visible pixel takes
     * this color.
     */
    var blueColor = Color.rgb(32,75,155)


    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        // With no arguments or no stored value, the fragment starts as not playing.
        isPlaying = arguments?.getBoolean(ARG_IS_PLAYING) ?: false


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_live_now, container, false)

        playButton = view.findViewById(R.id.live_now_play_button)
        playerView = view.findViewById(R.id.player_view)

        // This view is shown by onStartCast and hidden by onStopCast.
        chromecastIconContainer = view.findViewById(R.id.chromecast_icon_container)

        // Tints the layout's initial drawable; updatePlayButton re-tints each time it swaps the
        // image.
        playButton?.drawable?.setColorFilter(blueColor, PorterDuff.Mode.SRC_IN)

        return view
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        updatePlayButton()
        // Toggle: when stopped, preparePlayer sets isPlaying to true, so startPlayer sets
        // playWhenReady to true. When playing, the flag is cleared first, so the same startPlayer
        // call pauses. startPlayer runs in both branches so that the new flag reaches the player.
        playButton?.setOnClickListener(View.OnClickListener {
            if (liveStreaming?.url != null) {
                if (!isPlaying) {
                    preparePlayer()
                } else {
                    playerView?.visibility = View.GONE
                    listener?.onLiveNowStop()
                    isPlaying = false
                }
                startPlayer()
            } else {
                Toast.makeText(activity, R.string.streaming_error_message, Toast.LENGTH_SHORT).show()
            }
        })

        // The singleton player may still be null here; preparePlayer attaches it again once it is
        // built.
        playerView?.player = CustomPlayer.instance.player
    }

    private fun startPlayer() {
        // With no player built yet, only the icon is refreshed.
        if (CustomPlayer.instance.player != null) {
            CustomPlayer.instance.player?.playWhenReady = isPlaying
        }
        updatePlayButton()
    }

    private fun preparePlayer() {
        // The player is built only once per singleton; later calls reuse it. The play notification
        // and the flag change below run whether or not a player exists.
        if (CustomPlayer.instance.player == null && context != null && liveStreaming != null) {
            // The ad callbacks show the player view only while an ad runs and hide it again when
            // the ad finishes.
            CustomPlayer.instance.preparePlayer(context!!, liveStreaming!!, true, playerView,
                object : CustomPlayer.AdCallback {
                    override fun onAdStarted() {
                        playerView?.visibility = View.VISIBLE
                    }

                    override fun onAdFinish() {
                        playerView?.visibility = View.GONE
                    }
                })

            playerView?.player = CustomPlayer.instance.player
        }
        listener?.onLiveNowPlay()
        isPlaying = true
    }

    //region Activity Cycle

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as OnLiveNowListener
            // Only one handler slot exists, so the most recently attached fragment receives
            // connectivity restarts.
            NetworkReceiver.onRestartConnectivity = this
        } catch (e: ClassCastException) {
            // Rethrown with a message that names the host context, so a host missing the interface
            // fails at attach time.
            throw ClassCastException("$context must implement OnLiveNowListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The slot is cleared only if no fragment attached later has taken it.
        if (NetworkReceiver.onRestartConnectivity === this) NetworkReceiver.onRestartConnectivity = null
    }

    /**
     * Called from outside; changes only the view and the icon, never the player itself.
     */
    fun setIsPlaying(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        if (!isPlaying) {
            playerView?.visibility = View.GONE
        }

        updatePlayButton()
    }

    private fun updatePlayButton() {
        val drawable = if (isPlaying) {
            R.drawable.pause
        } else {
            R.drawable.play
        }

        // The context is null once the fragment is detached; the image is then left as it is but
        // still re-tinted.
        if (context != null) {
            playButton?.setImageDrawable(ContextCompat.getDrawable(context!!, drawable))
        }
        playButton?.drawable?.setColorFilter(blueColor, PorterDuff.Mode.SRC_IN)
    }

    override fun onPause() {
        super.onPause()

        // Removes the same listener instance that onResume added, so no cast callback arrives
        // while paused.
        if (GoogleApiUtils.isEnabled(context)) {
            CastHelper.getSessionManager(context)?.removeSessionManagerListener(
                sessionManagerListenerStream
            )
        }
    }

    override fun onResume() {
        super.onResume()
        val player = CustomPlayer.instance.player
        // A player that is ready but not set to play was paused elsewhere; this block brings the
        // button, the view and the host into line with that state.
        if (player != null &&
            player.playbackState == Player.STATE_READY && !player.playWhenReady
        ) {
            isPlaying = false
            updatePlayButton()
            playerView?.visibility = View.GONE
            listener?.onLiveNowStop()
        }

        AnalyticsManager.getInstance().trackPageView("Pantalla Vivo", "https://www.sample-station.example")
        // Runs on every resume. If isPlaying is false when the response arrives and no cast session
        // is connected, playback starts automatically.
        requestStreamingUrl()

        // Added after the request is sent, so the response's cast check and these callbacks can
        // both act on the same session.
        if (GoogleApiUtils.isEnabled(context)) {
            CastHelper.getSessionManager(context)?.addSessionManagerListener(
                sessionManagerListenerStream
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer != null) {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    private fun requestStreamingUrl() {
        // A null body skips the update, yet the autoplay check below still runs; preparePlayer
        // then builds nothing while liveStreaming is null.
        LiveNowApiClient.getCorrectStreamingData(
            activity,
            object : RequestEntityListener<Streaming?> {
                override fun onResponse(responseBody: Streaming?) {
                    if (responseBody != null) {
                        liveStreaming = responseBody
                        listener?.onLiveNowStreamingChanged(liveStreaming)
                    }

                    // Start playing by default, unless the stream is being cast
                    if (!isPlaying && !(GoogleApiUtils.isEnabled(context) && CastHelper.getCurrentCastSession(context)?.isConnected == true)) {
                        preparePlayer()
                        startPlayer()
                    }
                }

                override fun onError(exception: RequestException) {
                    Log.e(TAG, exception.message)
                }
            }
        )
    }
    //endregion

    override fun onRestartConnectivity() {
        // Clearing the flag lets the next streaming response start playback automatically, after
        // the singleton has dropped its data.
        isPlaying = false

        CustomPlayer.instance.resetData()
    }

    /**
     * Hold time in milliseconds before the hidden debug dialog opens.
     */
    internal val LONG_CLICK_DURATION: Int = 5000
    /**
     * True only between onStart and onStop; it keeps the delayed dialog from opening while the
     * fragment is not started.
     */
    internal var isActivityActive: Boolean = false
    internal var isLongPress: Boolean = false

    override fun onStart() {
        super.onStart()
        isActivityActive = true
    }

    override fun onStop() {
        super.onStop()
        isActivityActive = false
    }

    /**
     * A press held for LONG_CLICK_DURATION opens the debug dialog. ACTION_DOWN sets isLongPress
     * and posts a check 5000 ms later, and ACTION_UP clears the flag. The check opens the dialog
     * only if the flag is still set. Returning true consumes every touch event, so the view's own
     * click handling never runs.
     */
    protected fun setHiddenDebugInfo(view: View?) {
        if (view != null) {
            view.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        isLongPress = true

                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                if (isLongPress && isActivityActive) {
                                    FirebaseInstanceId.getInstance().instanceId
                                        .addOnCompleteListener { task ->
                                            if (!task.isSuccessful) {
                                                return@addOnCompleteListener
                                            }

                                            // Get new Instance ID token
                                            val fcmToken = if (task.result != null) {
                                                // The token is null when the task has no result, and
                                                // the dialog is then given a null token.
                                                task.result?.token
                                            } else {
                                                null
                                            }

                                            // The activity may be gone by the time the token
                                            // arrives; the dialog is then skipped.
                                            val fragmentManager = activity?.supportFragmentManager

                                            if (fragmentManager != null) {
                                                HiddenDebugInfoDialogFragment.newInstance(
                                                    ApplicationInfo.getInfo(activity)["version_name"] as String,
                                                    fcmToken
                                                ).show(fragmentManager, "")
                                            }
                                        }
                                }
                            }
                        }, LONG_CLICK_DURATION.toLong())
                    } else if (event.action == MotionEvent.ACTION_UP) {
                        isLongPress = false
                    }
                    return true
                }
            })
        }
    }

    private var chromecastIconContainer: LinearLayout? = null
    private var showExpandedControls = true
    private var mediaRouteButton: MediaRouteButton? = null

    private fun stopPlayerIfChromeCastISRunning() {
        // When a session is already connected, the local UI and player switch to cast mode.
        val currentCastSession = CastHelper.getCurrentCastSession(context)
        if (currentCastSession != null) {
            if (currentCastSession.isConnected) {
                onStartCast()
            }
        }
    }

    /**
     * Builds the item from castMedia and loads it with autoplay on the current session's remote
     * client. The method returns early if the context, the MediaInfo or the remote client is
     * missing.
     */
    private fun dispatchCast() {
        if (context == null)
            return

        // build a MediaInfo object
        val mediaInfo = CastHelper.buildMediaInfo(activity, castMedia)
            ?: return

        // get current cast session
        val castSession = CastHelper.getCurrentCastSession(context)

        if (castSession != null) {
            if (castSession.remoteMediaClient == null)
                return

            castSession.remoteMediaClient.registerCallback(object : RemoteMediaClient.Callback() {
                override fun onStatusUpdated() {
                    super.onStatusUpdated()
                }
            })

            // load MediaInfo object in cast framework
            val mediaLoadOptions = MediaLoadOptions.Builder().setAutoplay(true).build()
            castSession.remoteMediaClient.load(mediaInfo, mediaLoadOptions)
        }
    }

    /**
     * A new CastMedia is built on each read, so it carries the current stream url, which can be
     * null, and the current image url.
     */
    private val castMedia: CastMedia
        get() = CastMedia().apply {
            title = "Sample Station"
            thumb = castImageUrl
            url = liveStreaming?.url
            setLive(true)
        }

    /**
     * A started session loads the stream and switches the UI to cast mode. A resumed session
     * switches only the UI, without reloading. A suspended or ended session restores the local
     * button.
     */
    private val sessionManagerListenerStream = object : SessionManagerListener<Session> {
        override fun onSessionStarting(session: Session) {
            Log.i(TAG, "onSessionStarting")
        }

        override fun onSessionStarted(session: Session, sessionId: String) {
            Log.i(TAG, "onSessionStarted")
            // After a successful dispatch, onStartCast can run twice in a row; the second call
            // sets the same state again.
            dispatchCast()
            stopPlayerIfChromeCastISRunning()
            onStartCast()
        }

        override fun onSessionStartFailed(session: Session, error: Int) {
            Log.i(TAG, "Cast Failed!")
        }

        override fun onSessionEnding(session: Session) {
            Log.i(TAG, "Session onSessionEnding!")
        }

        override fun onSessionResumed(session: Session?, reconnect: Boolean) {
            if (session != null && session.isConnected) {
                onStartCast()
            }
        }

        override fun onSessionSuspended(session: Session, reason: Int) {
            onStopCast()
        }

        override fun onSessionEnded(session: Session, error: Int) {
            Log.i(TAG, "Session Ended!")
            showExpandedControls = true
            onStopCast()
        }

        override fun onSessionResuming(session: Session, sessionId: String) {
            Log.i(TAG, "Session Resuming!")
        }

        override fun onSessionResumeFailed(session: Session, error: Int) {

        }
    }

    /**
     * INVISIBLE keeps the button's layout space while it is hidden. Setting isPlaying to false
     * before startPlayer pauses local playback while the stream plays on the receiver.
     */
    private fun onStartCast() {
        chromecastIconContainer?.visibility = View.VISIBLE
        listener?.onLiveNowStop()
        playButton?.visibility = View.INVISIBLE
        isPlaying = false
        startPlayer()
    }

    /**
     * Local playback does not restart: isPlaying stays false, so the restored button shows the
     * play icon.
     */
    fun onStopCast() {
        chromecastIconContainer?.visibility = View.GONE
        updatePlayButton()
        playButton?.visibility = View.VISIBLE
    }

    /**
     * Callbacks the host activity must implement; onAttach casts the context to this type.
     */
    interface OnLiveNowListener {
        fun onLiveNowStreamingChanged(streaming: Streaming?)
        fun onLiveNowPlay()
        fun onLiveNowStop()
    }


    companion object {
        //region Parameters
        private val TAG = LiveNowFragment::class.java.simpleName
        /**
         * Argument key that newInstance writes and onCreate reads.
         */
        private const val ARG_IS_PLAYING = "com.cydadex.radios.lared.fragment.LiveNowFragment.IS_PLAYING"
        //endregion

        @JvmStatic
        fun newInstance(playing: Boolean) =
            SimplePlayerFragment().apply {
                // The initial playing flag is passed through the arguments, so onCreate can read
                // it again when the fragment is recreated.
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_PLAYING, playing)
                }
            }
    }
}
