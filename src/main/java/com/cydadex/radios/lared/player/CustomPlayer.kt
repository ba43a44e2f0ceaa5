/*
 * Wraps one shared ExoPlayer for live streaming. preparePlayer builds the player once, passes the
 * stream URL through the P2P SDK, picks an HLS or progressive source, optionally wraps it with IMA
 * pre-roll ads, and prepares it. The final source is kept so resetData can prepare the same stream
 * again, and release clears everything so the next preparePlayer starts fresh. storeSDKInfo saves
 * the SDK's source token, which initSDK reads back from preferences on the next build. Ad start
 * and finish reach the caller through AdCallback.
 */
package com.cydadex.radios.lared.player

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.api.model.Streaming

import prinetec.Prinetec
import prinetec.SDK

/**
 * The constructor is private, so the companion's instance is the only CustomPlayer.
 */
class CustomPlayer private constructor() {

    var player: SimpleExoPlayer? = null
    /**
     * Holds the source actually passed to prepare, which may be ad-wrapped; resetData reuses it
     * and release clears it.
     */
    private var correctMediaSource: MediaSource? = null
    private var imaAdsLoader: ImaAdsLoader? = null
    internal var lastbitrate: Long = 0
    private val userAgent =
        "strive-sdk-android/2.0.0 " + System.getProperty("http.agent")
    private val originBaseURL = "https://p2p-origin.example"
    private val accountID = "YOUR_ACCOUNT_ID"
    private val swarmID = "YOUR_SWARM_ID"

    /**
     * Set by initSDK; while it is null, rewriteURL returns URLs unchanged and storeSDKInfo does
     * nothing.
     */
    var sdk: SDK? = null

    companion object {

        @JvmField val instance = CustomPlayer()
        private var isPlaying = false


        fun getInstance(): CustomPlayer {
            return instance
        }

        fun setPlaying(playing: Boolean) {
            isPlaying = playing
        }

        /**
         * Reads the live state of the shared player, and returns false when no player has been
         * built.
         */
        fun isPlaying(): Boolean {
            return if (getInstance().player != null && getInstance().player!!.isPlaying) {
                true
            } else false
        }
    }

    /**
     * All building happens only while player is null; on later calls only playWhenReady is
     * applied, so a different streaming argument has no effect until release has run.
     */
    fun preparePlayer(
        context: Context,
        streaming: Streaming,
        playWhenReady: Boolean,
        viewGroup: PlayerView?,
        callback: AdCallback
    ) {
        if (player == null) {

            player = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context)).setTrackSelector(DefaultTrackSelector()).build()
            player?.seekTo(0)
            MyApplication.getInstance()?.lsdMetrics?.ready()

            Util.getUserAgent(context, context.getString(R.string.app_name))

            MyApplication.getInstance()?.lsdMetrics?.setStreamingUrl(streaming.url)

            val originalUrl = streaming.url
            var mediaSource: MediaSource?

            initSDK()

            var url = rewriteURL(streaming.url)

            /** Analytics: Informa el uso de P2P Net*/
            AnalyticsManager.getInstance().trackP2PUse(originalUrl, url)
            // A type of "lsd" gives an HLS source and any other type gives a progressive one; if
            // buildDataSourceFactory yields null in the HLS branch, mediaSource is null and
            // nothing is prepared.
            mediaSource =
                if (streaming.type == "lsd") {
                    MyApplication.getInstance()?.buildDataSourceFactory()?.let {
                        HlsMediaSource.Factory(it)
                            .createMediaSource(Uri.parse(url))
                    }

                } else {
                    ProgressiveMediaSource.Factory(MyApplication.getInstance()?.buildDataSourceFactory())
                        .createMediaSource(Uri.parse(url))
                }

            // Pre-roll is set up only when both the ad tag URL and viewGroup are non-null;
            // otherwise the content plays without ads.
            if (streaming.preRollLiveUrl != null) {
                if (viewGroup != null) {
                    val adTagUri = Uri.parse(streaming.preRollLiveUrl)
                    // Create an AdsLoader.
                    imaAdsLoader = ImaAdsLoader(context, adTagUri)
                    imaAdsLoader?.setPlayer(player)
                    // onEnded and onError both call onAdFinish, so the caller hears that the ad is
                    // finished whether it completes or fails.
                    imaAdsLoader?.addCallback(object : VideoAdPlayer.VideoAdPlayerCallback {
                        override fun onPlay() {
                            Log.d("customPlayer", "onPlay: ")
                            callback.onAdStarted()
                        }

                        override fun onVolumeChanged(volume: Int) {
                            Log.d("customPlayer", "onVolumeChanged: ")
                        }

                        override fun onBuffering() {

                        }

                        override fun onPause() {
                            Log.d("onPause", "onPause: ")
                        }

                        override fun onLoaded() {
                            Log.d("onLoaded", "onLoaded: ")
                        }

                        override fun onResume() {
                            Log.d("onResume", "onResume: ")
                        }

                        override fun onEnded() {
                            Log.d("customPlayer", "onEnded: ")
                            callback.onAdFinish()
                        }

                        override fun onError() {
                            Log.d("customPlayer", "onError: ")
                            callback.onAdFinish()
                        }

                    })

                    // The content source is wrapped, and the ad tag Uri serves both as the
                    // DataSpec to load and as the ads id.
                    mediaSource = AdsMediaSource(
                        mediaSource,
                        DataSpec(adTagUri), adTagUri,
                        ProgressiveMediaSource.Factory(MyApplication.getInstance()?.buildDataSourceFactory()),
                        imaAdsLoader,
                        viewGroup
                    )
                }
            }
            correctMediaSource = mediaSource

            // prepare is skipped when no source could be built.
            correctMediaSource?.let { player?.prepare(it) }
            MyApplication.getInstance()?.lsdMetrics?.loading()

        }
        // Runs on every call, so calling again with false pauses an existing player without
        // rebuilding it.
        player!!.playWhenReady = playWhenReady
    }

    /**
     * Prepares the stored source again and forces playback; it does nothing before preparePlayer
     * or after release.
     */
    fun resetData() {
        if (player != null) {
            correctMediaSource?.let { player!!.prepare(it) }
            player!!.playWhenReady = true
        }

    }

    /**
     * The ads loader is released and dropped with the media source; the player is nulled so the
     * next preparePlayer builds a fresh one.
     */
    fun release() {
        imaAdsLoader?.release()
        imaAdsLoader = null
        correctMediaSource = null
        if (player != null) {
            player!!.playWhenReady = false;
            player!!.release();
            player = null;
        }
    }

    /**
     * An empty stored token only changes the log line; both paths pass the token to resumeFromAPI.
     * Any exception is caught and logged, and sdk keeps its previous value, which is null on the
     * first run.
     */
    private fun initSDK() {
        try {
            var opGuideEndpoint = "public_cloud"
            val sourceToken = MyApplication.getInstance()?.preferences?.p2pSdkToken
            if (sourceToken == "") {
                println("Creating new source token")
            } else {
                println("Resuming source token: $sourceToken")
            }
            sdk = Prinetec.resumeFromAPI(
                opGuideEndpoint,
                userAgent,
                originBaseURL,
                sourceToken,
                accountID,
                swarmID
            )

        } catch (e: Exception) {
            System.err.println("Failed to create strive sdk: $e")
        }
    }

    /**
     * Saves the current source token so a later initSDK can resume with it; returns at once when
     * sdk is null.
     */
    fun storeSDKInfo() {
        val sdk = sdk ?: return
        PreferencesManager.saveP2PToken(sdk.sourceToken())
    }

    private fun rewriteURL(url: String): String {
        var processedURL = url
        sdk?.let { processedURL = sdk!!.rewriteURL(url) }
        return processedURL
    }

    interface AdCallback {
        fun onAdStarted()
        fun onAdFinish()
    }


}
