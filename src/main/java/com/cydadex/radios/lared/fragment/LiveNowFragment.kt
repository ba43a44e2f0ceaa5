/*
 * Runs the live radio screen: a play/pause button over a program cover, which is replaced by a
 * match scoreboard with an incidents list and ad slots whenever a MinutoAMinuto response arrives.
 * Each onResume starts a chain of calls. requestStreamingUrl stores the stream and calls
 * requestLiveNowInfo, which stores the current Program and starts a Handler loop. That loop calls
 * checkForMinutoAMinuto every minute while a match exists and every five minutes otherwise,
 * filling either the scoreboard or the program cover. mIsPlaying, mLiveStreaming, mNowProgram,
 * mIncidents and the loop flags are shared by these callbacks. The host context must implement
 * OnLiveNowListener, isFragmentActive must be set in onStart before the loop can run, and onStop
 * clears it and stops the loop.
 */
package com.cydadex.radios.lared.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.cast.framework.CastSession
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.BaseActivity
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.activity.UserActivity
import com.cydadex.radios.lared.cast.CastHelper
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.GuideApiClient
import com.cydadex.radios.lared.network.api.LiveNowApiClient
import com.cydadex.radios.lared.network.api.MinutoAMinutoApiClient
import com.cydadex.radios.lared.network.api.model.Incident
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.network.api.model.MinutoAMinuto
import com.cydadex.radios.lared.network.api.model.Program
import com.cydadex.radios.lared.network.api.model.Streaming
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.util.CustomTypefaceSpan
import com.cydadex.radios.lared.util.GoogleApiUtils
import com.cydadex.radios.lared.util.ImageWrapper
import com.cydadex.radios.lared.util.TimeUtil
import com.cydadex.radios.lared.util.ViewUtil
import com.cydadex.radios.lared.view.adapter.EventsDetailMinutoAMinutoAdapter
import com.cydadex.radios.lared.view.animation.ExpandableAnimation
import com.cydadex.radios.lared.view.model.LiveViewModel
import com.cydadex.radios.lared.view.widget.FixedAspectRatioFrameLayout

import java.util.Calendar
import java.util.Collections
import java.util.Date

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * View fields are nullable because they are only assigned in onCreateView, so every UI step goes
 * through safe calls and does nothing before the view exists.
 */
class LiveNowFragment : Fragment() {
    private var mCoverImage: ImageView? = null
    private var mCoverTitle: TextView? = null
    private var mTournamentName: TextView? = null
    private var mBackgroundMAM: ImageView? = null
    private var mCoverProgress: ProgressBar? = null
    private var mPlayButtonFab: FloatingActionButton? = null
    private var mPlayerView: PlayerView? = null

    /**
     * Set to the activity in onCreate and used for its applicationContext in image loads and for
     * the Google API and cast checks.
     */
    private var mContext: Context? = null

    private var mMinutoAMinutoSection: RelativeLayout? = null
    private var mHomeImage: ImageView? = null
    private var mAwayImage: ImageView? = null
    private var mHomeName: TextView? = null
    private var mAwayName: TextView? = null
    private var mGameState: TextView? = null
    private var mHowFinished: TextView? = null
    private var mGameScore: TextView? = null
    private var mPenaltyScore: TextView? = null
    private var mGlobalScore: TextView? = null
    private var mLabelGlobal: TextView? = null
    private var mBorderStylePlayMinutoAMinuto: LinearLayout? = null
    private var mHomeWinner: TextView? = null
    private var mAwayWinner: TextView? = null
    private var mStartTimeGame: TextView? = null
    private var mStartLabel: TextView? = null
    private var mFixedAspectRatioFrameLayout: FixedAspectRatioFrameLayout? = null
    private var mTournamentLogo: ImageView? = null
    private var mProgressBar: ProgressBar? = null
    private var mPeriod: TextView? = null
    private var mReferee: AppCompatTextView? = null
    private var mStadium: TextView? = null
    /**
     * The adapter below is built over mIncidents itself, so showIncidents refills that list in
     * place and then notifies the adapter instead of creating a new one.
     */
    private var mRecyclerViewEventsDetailMAM: RecyclerView? = null
    private var mEventsDetailMAMAdapter: EventsDetailMinutoAMinutoAdapter? = null
    private var mRootEventsDetailMAM: RelativeLayout? = null
    private var mTitleEventsDetail: TextView? = null
    private var mImageUpDownEventsDetail: ImageView? = null
    private var mTopAdView: AdView? = null
    private var mAdViewMAM: AdView? = null
    private var mContainerAdViewLogoMAM: LinearLayout? = null
    private var mInfoContainerMAM: LinearLayout? = null
    private var mAdvertisingPlaque: ImageView? = null
    private var mAdvertisingPlaqueContainer: FixedAspectRatioFrameLayout? = null
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Child fragment declared in the layout; its loadData is what pull-to-refresh triggers, and
     * its onLoadFinish ends the refresh spinner.
     */
    var mHomeFragment: HomeContentFragment? = null

    /**
     * Assigned in onAttach by casting the context, so it is non-null for as long as the fragment
     * is attached.
     */
    private var mListener: LiveNowFragment.OnLiveNowListener? = null
    /**
     * Local view of whether the stream should play; it drives the pause/play icon and the toggle
     * in playOrPausePlayer and starts from the ARG_IS_PLAYING argument.
     */
    private var mIsPlaying: Boolean = false
    /**
     * Replaced only by a non-null streaming response, so a null response keeps the previous
     * stream; playOrPausePlayer needs it with a non-null url.
     */
    private var mLiveStreaming: Streaming? = null
    /**
     * Last result of getCurrentShow, null included; loadProgramData does nothing while it is null.
     */
    private var mNowProgram: Program? = null
    /**
     * Id of the match whose incidents are in mIncidents; a different incoming id forces the list
     * to be rebuilt.
     */
    private var lastMinutoAMinutoId = ""

    private var mContentError: View? = null

    /**
     * Handler of the refresh loop; created by startRefreshMinutoAMinutoData and emptied of
     * callbacks by stopRefreshMinutoAMinutoData.
     */
    private var mHandler: Handler? = null
    /**
     * True once the loop's runnable has run; together with mHandler and the interval it decides
     * whether a start call must rebuild the loop.
     */
    var mIsRunningRefreshData: Boolean = false
    /**
     * Delay in milliseconds between loop runs; the runnable reads it each time it reposts itself.
     */
    private var mIntervalRefreshMAM: Int = 0

    /**
     * True between onStart and onStop; startRefreshMinutoAMinutoData refuses to start a loop while
     * it is false.
     */
    var isFragmentActive = false

    private val mIncidents = mutableListOf<Incident>()

    /**
     * Scoped to the activity, so the "showing" state set here is shared with anything else that
     * uses that activity's LiveViewModel.
     */
    private var mLiveViewModel: LiveViewModel? = null

    private var mWasScrolled: Boolean = false

    /**
     * Called from outside to sync the playing state; before the view exists only the flag is
     * stored, and onCreateView later draws the icon from it.
     */
    fun setIsPlaying(isPlaying: Boolean) {
        this.mIsPlaying = isPlaying
        if (mPlayerView != null) {
            // Stopping hides the player view, which is only made visible while an ad plays.
            if (!isPlaying) {
                mPlayerView?.visibility = View.GONE
            }
            updatePlayButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setup vector drawable on older devices
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Reads the flag written by newInstance; with no arguments the fragment starts as not
        // playing.
        mIsPlaying = if (arguments != null) arguments!!.getBoolean(ARG_IS_PLAYING, false) else false
        mContext = activity

        if (activity != null) {
            // ViewModel is taken from the activity's store, not the fragment's, so it outlives
            // this fragment's view.
            mLiveViewModel = ViewModelProviders.of(activity!!).get(LiveViewModel::class.java)
        }

        // Registration here pairs with the unregister in onDestroy, so onMessageEvent receives
        // events for the whole fragment lifetime.
        EventBus.getDefault().register(this)
    }

    /**
     * Binds every view, sets initial visibility, wires the refresh, ad and play handlers, and
     * hands the cover image to the listener as an anchor.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_live_now, container, false)

        mCoverImage = rootView.findViewById<View>(R.id.live_now_cover_image) as ImageView?
        mCoverTitle = rootView.findViewById<View>(R.id.live_now_cover_title) as TextView?
        mTournamentName = rootView.findViewById<View>(R.id.tournament_name) as TextView?
        mBackgroundMAM = rootView.findViewById<View>(R.id.background_mam) as ImageView?
        mCoverProgress = rootView.findViewById<View>(R.id.live_now_cover_progress) as ProgressBar?
        mPlayButtonFab = rootView.findViewById<View>(R.id.live_now_play_button) as FloatingActionButton?
        mContentError = rootView.findViewById(R.id.content_error)
        mPlayerView = rootView.findViewById<View>(R.id.player_view) as PlayerView?

        mMinutoAMinutoSection = rootView.findViewById<View>(R.id.root_m_a_m_layout) as RelativeLayout?
        mMinutoAMinutoSection?.visibility = View.GONE
        mHomeImage = rootView.findViewById<View>(R.id.home_image) as ImageView?
        mAwayImage = rootView.findViewById<View>(R.id.away_image) as ImageView?
        mHomeName = rootView.findViewById<View>(R.id.home_name) as TextView?
        mAwayName = rootView.findViewById<View>(R.id.away_name) as TextView?
        mGameState = rootView.findViewById<View>(R.id.game_state) as TextView?
        mHowFinished = rootView.findViewById<View>(R.id.how_finished) as TextView?
        mGameScore = rootView.findViewById<View>(R.id.game_score) as TextView?
        mPenaltyScore = rootView.findViewById<View>(R.id.penalty_score) as TextView?
        mGlobalScore = rootView.findViewById<View>(R.id.global_score) as TextView?
        mLabelGlobal = rootView.findViewById<View>(R.id.label_global) as TextView?
        mBorderStylePlayMinutoAMinuto = rootView.findViewById<View>(R.id.border_style_play_m_a_m) as LinearLayout?

        val borderPadding = resources.getDimension(R.dimen.xxsmall).toInt()
        // Default border drawable; setMinutoAMinutoStyle swaps it for the match style once a match
        // is shown.
        mBorderStylePlayMinutoAMinuto?.setPadding(borderPadding, borderPadding, borderPadding, borderPadding)
        mBorderStylePlayMinutoAMinuto?.background = resources.getDrawable(R.drawable.fab_style_default)

        mHomeWinner = rootView.findViewById<View>(R.id.home_winner) as TextView?
        mAwayWinner = rootView.findViewById<View>(R.id.away_winner) as TextView?
        mStartTimeGame = rootView.findViewById<View>(R.id.start_time_game) as TextView?
        mStartLabel = rootView.findViewById<View>(R.id.start_label) as TextView?
        mFixedAspectRatioFrameLayout = rootView.findViewById<View>(R.id.fixed_aspect_ratio_frame_layout) as FixedAspectRatioFrameLayout?
        mTournamentLogo = rootView.findViewById<View>(R.id.tournament_logo) as ImageView?
        mProgressBar = rootView.findViewById<View>(R.id.progressBar) as ProgressBar?
        mPeriod = rootView.findViewById<View>(R.id.period) as TextView?
        mReferee = rootView.findViewById<View>(R.id.referee) as AppCompatTextView?
        mStadium = rootView.findViewById<View>(R.id.stadium) as TextView?
        mRecyclerViewEventsDetailMAM = rootView.findViewById<View>(R.id.recyclerViewEvents) as RecyclerView?

        mRootEventsDetailMAM = rootView.findViewById<View>(R.id.rootEventsDetailMAM) as RelativeLayout?
        mRootEventsDetailMAM?.visibility = View.GONE
        mTitleEventsDetail = rootView.findViewById<View>(R.id.titleEvents) as TextView?
        mImageUpDownEventsDetail = rootView.findViewById<View>(R.id.imageUpDownEventsDetail) as ImageView?
        mTopAdView = rootView.findViewById<View>(R.id.top_ad_view) as AdView?

        mAdViewMAM = rootView.findViewById<View>(R.id.ad_view_mam) as AdView?

        mAdViewMAM?.visibility = View.GONE
        mTopAdView?.visibility = View.GONE

        mContainerAdViewLogoMAM = rootView.findViewById<View>(R.id.container_ad_view_logo_mam) as LinearLayout?
        mAdvertisingPlaqueContainer = rootView.findViewById<View>(R.id.advertising_plaque_container) as FixedAspectRatioFrameLayout?
        mAdvertisingPlaque = rootView.findViewById<View>(R.id.advertising_plaque) as ImageView?
        mInfoContainerMAM = rootView.findViewById<View>(R.id.info_container_mam) as LinearLayout?

        mSwipeRefreshLayout = rootView.findViewById<View>(R.id.swipeRefreshLayout) as SwipeRefreshLayout?
        mSwipeRefreshLayout?.isRefreshing = true
        mSwipeRefreshLayout?.setColorSchemeResources(R.color.colorAccent)

        mHomeFragment = childFragmentManager.findFragmentById(R.id.live_now_home_fragment) as HomeContentFragment?
        mHomeFragment?.setLoadHomeListener(object : HomeContentFragment.LoadHomeListener {
            override fun onLoadFinish() {
                mSwipeRefreshLayout?.isRefreshing = false
            }
        })

        // Pull-to-refresh reloads the home child content only; the live stream and match data
        // follow their own loop.
        mSwipeRefreshLayout?.setOnRefreshListener { mHomeFragment?.loadData() }

        setupAdUnits()
        updatePlayButton()
        mPlayButtonFab?.setOnClickListener { playOrPausePlayer() }
        mCoverImage?.setOnClickListener { playOrPausePlayer() }
        // Attaches the shared player if one already exists; when none exists yet,
        // playOrPausePlayer prepares it and attaches it.
        mPlayerView?.player = CustomPlayer.getInstance().player
        // Adapter shares the mIncidents list, which stays empty until a match with incidents
        // arrives.
        mEventsDetailMAMAdapter = EventsDetailMinutoAMinutoAdapter(mIncidents, activity)
        mRecyclerViewEventsDetailMAM?.layoutManager = LinearLayoutManager(activity)
        mRecyclerViewEventsDetailMAM?.adapter = mEventsDetailMAMAdapter

        // Gives the host the cover image as an anchor view right after it is bound.
        if (mListener != null) {
            mListener!!.onLiveNowAnchorView(mCoverImage)
        }

        // Keep the soft keyboard hidden on this screen
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        return rootView
    }

    /**
     * Toggles the live stream; a logged-out user is sent to UserActivity unless the stream is
     * already playing, so stopping never needs a login.
     */
    fun playOrPausePlayer() {
        val accessToken = MyApplication.getInstance()?.userAccessToken
        if (accessToken != null || mIsPlaying) {
            // Without a stream url nothing toggles and a toast is shown instead, after the outer
            // if.
            if (mLiveStreaming != null && mLiveStreaming!!.url != null) {

                // Ignore taps while an ad is playing
                val player = CustomPlayer.getInstance().player
                // Taps during a pre-roll ad are ignored so the ad cannot be paused or restarted
                // from here.
                if (player != null && player.isPlayingAd) {
                    return
                }

                if (!mIsPlaying) {
                    val context = context

                    // The player is prepared only once; later plays reuse the existing instance
                    // and only flip playWhenReady below.
                    if (CustomPlayer.getInstance().player == null && context != null) {
                        // Ad callbacks make the player view visible just for the duration of the
                        // ad and hide it again afterwards.
                        CustomPlayer.getInstance().preparePlayer(context, mLiveStreaming!!, true, mPlayerView, object : CustomPlayer.AdCallback {
                            override fun onAdStarted() {
                                mPlayerView?.visibility = View.VISIBLE
                            }

                            override fun onAdFinish() {
                                mPlayerView?.visibility = View.GONE
                            }
                        })
                        mPlayerView?.setPlayer(CustomPlayer.getInstance().player)
                    }
                    if (mListener != null) {
                        mListener!!.onLiveNowPlay()
                    }
                    mIsPlaying = true
                } else {
                    // Pausing hides the player view in case an ad had left it visible.
                    mPlayerView?.visibility = View.GONE
                    mIsPlaying = false
                }

                // playWhenReady mirrors the new mIsPlaying in both directions; when no player
                // exists this step is skipped.
                if (CustomPlayer.getInstance().player != null) {
                    CustomPlayer.getInstance().player?.playWhenReady = mIsPlaying
                }

                // A running audio note is paused on every toggle, play or pause, so the two never
                // sound together.
                val audioNotePlayer = AudioNoteManager.getInstance().player
                if (audioNotePlayer != null && audioNotePlayer.isPlaying) {
                    AudioNoteManager.getInstance().pause()
                }

                // The host hears onLiveNowStop only on the pause path; the play path already sent
                // onLiveNowPlay.
                if (!mIsPlaying && mListener != null) {
                    mListener!!.onLiveNowStop()
                }

                updatePlayButton()

                // Returning here keeps the streaming error toast for the case of a missing stream.
                return
            }

            Toast.makeText(activity, R.string.streaming_error_message, Toast.LENGTH_SHORT).show()

        } else {
            // Not logged in and not playing: the login screen opens instead of playing.
            val loginIntent = Intent(context, UserActivity::class.java)
            startActivity(loginIntent)
        }
    }

    /**
     * Requests the top banner and tracks each of its ad events; the banner becomes visible only on
     * onAdLoaded and hides again on failure.
     */
    private fun setupAdUnits() {
        val adRequest = AdRequest.Builder().build()

        mTopAdView?.loadAd(adRequest)

        mTopAdView?.adListener = object : AdListener() {

            override fun onAdLoaded() {
                AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_TOP, BaseActivity.EventsAdView.AD_LOADED)
                mTopAdView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_TOP, BaseActivity.EventsAdView.AD_FAILED_TO_LOAD)
                mTopAdView?.visibility = View.GONE
            }

            override fun onAdOpened() {
                AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_TOP, BaseActivity.EventsAdView.AD_OPENED)
            }

            override fun onAdLeftApplication() {
                AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_TOP, BaseActivity.EventsAdView.AD_LEFT_APPLICATION)
            }

            override fun onAdClosed() {
                AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_TOP, BaseActivity.EventsAdView.AD_CLOSED)
            }
        }
    }

    /**
     * Unregisters from EventBus, matching the register in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {

        // With no player, playWhenReady counts as false.
        val playWhenReady = CustomPlayer.getInstance().player?.playWhenReady ?: false

        // When an audio note starts, mIsPlaying copies the stream's playWhenReady, but
        // updatePlayButton still shows play while the note is playing.
        if (event.message.equals(MessageEvent.AudioNoteEvents.START_PLAYING.toString(), ignoreCase = true)) {
            if (mListener != null) {
                mListener!!.onLiveNowPlay()
            }
            mIsPlaying = playWhenReady
            updatePlayButton()
        } else if (event.message.equals(MessageEvent.AudioNoteEvents.STOP_PLAYING.toString(), ignoreCase = true)) {
            // When a note stops and the stream had been playing before it, the state is restored
            // from the player; otherwise the host hears stop only if the stream is not set to
            // play.
            if (AudioNoteManager.streamingWasPlaying) {
                mIsPlaying = playWhenReady
                updatePlayButton()
            } else if (!playWhenReady) {
                if (mListener != null) {
                    mListener!!.onLiveNowStop()
                }
            }
        }
    }

    /**
     * The request is skipped while the banner is already visible, so the one-minute refresh does
     * not reload a banner that is showing.
     */
    private fun loadAdViewMAM() {
        if (mAdViewMAM == null || mAdViewMAM!!.visibility != View.VISIBLE) {
            val adRequest = AdRequest.Builder().build()
            mAdViewMAM?.loadAd(adRequest)
            mAdViewMAM?.adListener = object : AdListener() {

                override fun onAdLoaded() {
                    AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_MAM, BaseActivity.EventsAdView.AD_LOADED)

                    // A banner that loads after the scoreboard has been hidden stays hidden; when
                    // it shows, it takes the tournament logo's place.
                    if (mMinutoAMinutoSection != null && mMinutoAMinutoSection!!.visibility == View.VISIBLE) {
                        mAdViewMAM?.visibility = View.VISIBLE
                        mTournamentLogo?.visibility = View.GONE

                        setupContainerAdMAM()

                    } else {
                        mAdViewMAM?.visibility = View.GONE
                    }
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_MAM, BaseActivity.EventsAdView.AD_FAILED_TO_LOAD)

                    // On failure the logo gets its slot back, but only while the scoreboard is
                    // visible.
                    mAdViewMAM?.visibility = View.GONE
                    if (mMinutoAMinutoSection != null && mMinutoAMinutoSection!!.visibility == View.VISIBLE) {
                        mTournamentLogo?.visibility = View.VISIBLE
                    }
                }

                override fun onAdOpened() {
                    AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_MAM, BaseActivity.EventsAdView.AD_OPENED)
                }

                override fun onAdLeftApplication() {
                    AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_MAM, BaseActivity.EventsAdView.AD_LEFT_APPLICATION)
                }

                override fun onAdClosed() {
                    AnalyticsManager.trackEventAdView(BaseActivity.ADVIEW_MAM, BaseActivity.EventsAdView.AD_CLOSED)
                }
            }
        }
    }

    /**
     * Gives the shared ad/logo container the tournament_logo height so the banner fills the logo's
     * slot.
     */
    private fun setupContainerAdMAM() {
        val paramsContainerAd = mContainerAdViewLogoMAM?.layoutParams
        paramsContainerAd?.height = resources.getDimension(R.dimen.tournament_logo).toInt()
        mContainerAdViewLogoMAM?.layoutParams = paramsContainerAd
    }

    /**
     * Returns the container to WRAP_CONTENT so it follows the logo's own height.
     */
    private fun setupContainerTournamentLogoMAM() {
        val params = mContainerAdViewLogoMAM?.layoutParams as RelativeLayout.LayoutParams
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        mContainerAdViewLogoMAM?.layoutParams = params
    }

    /**
     * Loads both team shields and the tournament logo; each callback returns early when the
     * fragment is no longer added, since resources and activity are unusable then.
     */
    private fun loadImagesMinutoAMinuto(minutoAMinuto: MinutoAMinuto) {

        ImageWrapper.load(mContext?.applicationContext, minutoAMinuto.homeImage,
                object : RequestListener<Drawable> {
                    // Returning true tells Glide this listener handled the result, so the image is
                    // set here rather than by Glide's target.
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        if (!isAdded) return true
                        // A failed shield falls back to the placeholder shield drawable.
                        mHomeImage?.setImageDrawable(resources.getDrawable(R.drawable.ic_placeholder_shield))
                        return true
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        if (!isAdded) return true
                        mHomeImage?.setImageDrawable(resource)
                        return true
                    }
                })

        ImageWrapper.load(mContext?.applicationContext, minutoAMinuto.awayImage,
                object : RequestListener<Drawable> {

                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        if (!isAdded) return true
                        mAwayImage?.setImageDrawable(resources.getDrawable(R.drawable.ic_placeholder_shield))
                        return true
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        if (!isAdded) return true
                        mAwayImage?.setImageDrawable(resource)
                        return true
                    }

                })

        // With no logo url, the style step runs right away instead of a load.
        if (minutoAMinuto.tournamentLogo != null && minutoAMinuto.tournamentLogo != "") {
            ImageWrapper.load(mContext?.applicationContext, minutoAMinuto.tournamentLogo,
                    object : RequestListener<Drawable> {

                        override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            if (!isAdded) return true

                            // A failed logo load is handled like a missing url.
                            setTournamentLogoStyle(minutoAMinuto)
                            return true
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            if (!isAdded) return true

                            // Visibility depends on whether the MAM banner is currently showing.
                            showOrHideTournamentLogo()

                            // The height is changed on the existing params object, so
                            // requestLayout is needed for it to take effect.
                            val params = mTournamentLogo?.layoutParams
                            params?.height = resources.getDimension(R.dimen.tournament_logo).toInt()
                            mTournamentLogo?.requestLayout()
                            mTournamentLogo?.setImageDrawable(resource)

                            activity?.let { activity ->
                                mTournamentLogo?.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                            }

                            return true
                        }
                    })
        } else {
            setTournamentLogoStyle(minutoAMinuto)
        }
    }

    /**
     * Without a logo image, shows a thinner transparent bar with the bar background colour, but
     * only when the match has incidents; otherwise the logo is hidden.
     */
    private fun setTournamentLogoStyle(minutoAMinuto: MinutoAMinuto) {
        if (minutoAMinuto.incidents.size > 0) {
            showOrHideTournamentLogo()
            mTournamentLogo?.setImageResource(android.R.color.transparent)
            val params = mTournamentLogo?.layoutParams
            params?.height = resources.getDimension(R.dimen.tournament_logo_load_failed).toInt()
            mTournamentLogo?.requestLayout()

            activity?.let {activity ->
                mTournamentLogo?.setBackgroundColor(ContextCompat.getColor(activity, R.color.tournament_logo_bar_background))
            }

        } else {
            mTournamentLogo?.visibility = View.GONE
        }
    }

    /**
     * Logo and banner share one slot: a visible banner hides the logo, otherwise the logo shows
     * and its container wraps to it.
     */
    private fun showOrHideTournamentLogo() {
        if (mAdViewMAM != null && mAdViewMAM!!.visibility == View.VISIBLE) {
            mTournamentLogo?.visibility = View.GONE
        } else {
            mTournamentLogo?.visibility = View.VISIBLE
            setupContainerTournamentLogoMAM()
        }
    }

    /**
     * The plaque container replaces the info container before the image arrives; a failed load
     * restores the info container through hideAdvertisingPlaque.
     */
    private fun showAdvertisingPlaque(urlImage: String) {
        mAdvertisingPlaqueContainer?.visibility = View.VISIBLE
        mInfoContainerMAM?.visibility = View.GONE
        ImageWrapper.load(mContext?.applicationContext, urlImage,
                object : RequestListener<Drawable> {

                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        if (!isAdded) return true

                        hideAdvertisingPlaque()
                        return true
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        if (!isAdded) return true

                        mAdvertisingPlaque?.setImageDrawable(resource)
                        return true
                    }
                })
    }

    /**
     * Inverse of showAdvertisingPlaque; the drawable is cleared so an old plaque image cannot
     * reappear.
     */
    private fun hideAdvertisingPlaque() {
        mInfoContainerMAM?.visibility = View.VISIBLE
        mAdvertisingPlaque?.setImageDrawable(null)
        mAdvertisingPlaqueContainer?.visibility = View.GONE
    }

    /**
     * Fills the scoreboard from one MinutoAMinuto response; it runs on every loop tick, so each
     * field is set or reset each time rather than only once.
     */
    private fun loadMinutoAMinutoData(minutoAMinuto: MinutoAMinuto) {
        mCoverImage?.visibility = View.GONE

        val imageEndDate = minutoAMinuto.imageEndDate

        val imageUrl = minutoAMinuto.image

        // The plaque only shows while the current UTC time is before imageEndDate; with
        // imageEndDate ten minutes ahead it shows now, and the first refresh after that instant
        // hides it.
        if (imageUrl != null && imageEndDate != null && TimeUtil.getUTCdatetimeAsDate().before(imageEndDate)) {
            showAdvertisingPlaque(imageUrl)
        } else {
            hideAdvertisingPlaque()
        }

        mMinutoAMinutoSection?.visibility = View.VISIBLE

        // Records in the shared ViewModel that the scoreboard is on screen.
        mLiveViewModel?.setMAMIsShowing()

        loadImagesMinutoAMinuto(minutoAMinuto)

        val gameScore: String
        // Built even when the penalty scores are empty; whether it is visible is decided further
        // down.
        val penaltyScore = getString(R.string.penalty_score, minutoAMinuto.homePenaltiesScore, minutoAMinuto.awayPenaltiesScore)
        var startTimeGame: String?

        mHomeName?.text = minutoAMinuto.homeName
        mAwayName?.text = minutoAMinuto.awayName

        // DEFAULT VALUES FOR START
        try {
            startTimeGame = TimeUtil.getHourMinute(minutoAMinuto.dateTime)
            mStartTimeGame?.text = startTimeGame
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var referee = ""

        // The referee is shown as "first last" of findMainReferee, and only when the list is
        // non-empty.
        if (minutoAMinuto.referees != null && minutoAMinuto.referees!!.size > 0) {
            val mainReferee = minutoAMinuto.findMainReferee()
            referee = getString(R.string.space_between_two_strings, mainReferee!!.firstName, mainReferee.lastName)
        }

        // && binds tighter than ||, so the referee is hidden either when the plaque is visible or
        // when no referee name was built.
        if (mAdvertisingPlaqueContainer != null && mAdvertisingPlaqueContainer!!.visibility == View.VISIBLE || referee == "") {
            mReferee?.visibility = View.GONE
        } else {
            mReferee?.text = referee
            if (activity != null) {
                // The whistle icon is tinted white; without an activity or the icon, the referee
                // view keeps its previous visibility.
                val icon = ContextCompat.getDrawable(activity!!, R.drawable.ic_wishtle)
                if (icon != null) {
                    val wrappedDrawable = DrawableCompat.wrap(icon)
                    DrawableCompat.setTint(wrappedDrawable, Color.WHITE)
                    mReferee?.setCompoundDrawablesWithIntrinsicBounds(wrappedDrawable, null, null, null)
                    mReferee?.visibility = View.VISIBLE
                }
            }
        }

        mStadium?.text = minutoAMinuto.stadium

        // Both winner badges are reset on each refresh before the state below decides which one to
        // show.
        mAwayWinner?.visibility = View.GONE
        mHomeWinner?.visibility = View.GONE
        gameScore = getString(R.string.game_score, minutoAMinuto.homeScore, minutoAMinuto.awayScore)
        mGameScore?.text = gameScore
        mPenaltyScore?.text = penaltyScore

        // Not started means matchTime <= 0 and an empty period: a countdown is shown with "-"
        // scores in place of numbers.
        if (minutoAMinuto.matchTime <= 0 && (minutoAMinuto.period == null || minutoAMinuto.period == "")) {
            showStartTime()
            mProgressBar?.visibility = View.GONE
            val gameState = getMatchTime(minutoAMinuto)
            mGameState?.text = gameState
            mGameScore?.text = getString(R.string.game_score, "-", "-")
        } else {
            // A non-empty winner means finished; only "away" and "home" get styled, and any other
            // value leaves both badges hidden.
            if (minutoAMinuto.winner != null && minutoAMinuto.winner != "") {

                mProgressBar?.visibility = View.GONE
                mGameState?.text = getString(R.string.finished)

                hideStartTime()

                if (minutoAMinuto.winner == "away") {
                    setAwayWinnerStyle(gameScore, penaltyScore, minutoAMinuto)
                } else if (minutoAMinuto.winner == "home") {
                    setHomeWinnerStyle(gameScore, penaltyScore, minutoAMinuto)
                }
            } else {
                // In progress: the match minute is shown with the progress bar.
                val gameState = getString(R.string.matchTime, minutoAMinuto.matchTime)
                mGameState?.text = gameState
                mProgressBar?.visibility = View.VISIBLE

                hideStartTime()
            }
        }

        // The period text is shown unless it is "FINAL"; INVISIBLE keeps its space in the layout.
        if (minutoAMinuto.period != null && minutoAMinuto.period != "" && minutoAMinuto.period != "FINAL") {
            mPeriod?.visibility = View.VISIBLE
            mPeriod?.text = minutoAMinuto.period
        } else {
            mPeriod?.visibility = View.INVISIBLE
        }

        // The penalty line and the "by penalties" label appear only when both penalty scores are
        // non-empty.
        if (minutoAMinuto.awayPenaltiesScore != null && minutoAMinuto.awayPenaltiesScore != "" && minutoAMinuto.homePenaltiesScore != null && minutoAMinuto.homePenaltiesScore != "") {
            mHowFinished?.text = getString(R.string.by_penalties)
            mHowFinished?.visibility = View.VISIBLE

            mPenaltyScore?.visibility = View.VISIBLE
        } else {
            mPenaltyScore?.visibility = View.INVISIBLE
            mHowFinished?.visibility = View.INVISIBLE
        }

        if (minutoAMinuto.aggregate != null && minutoAMinuto.aggregate != "") {
            mGlobalScore?.text = minutoAMinuto.aggregate
            mGlobalScore?.visibility = View.VISIBLE
            mLabelGlobal?.visibility = View.VISIBLE
        } else {
            mGlobalScore?.visibility = View.GONE
            mLabelGlobal?.visibility = View.GONE
        }

        mTournamentName?.text = minutoAMinuto.tournament
        // Refreshed last, after the header fields are set.
        showIncidents(minutoAMinuto)
    }

    /**
     * Shows the home badge and bolds the home score: the span covers the first homeScore.length
     * characters, e.g. text "2 - 1" with homeScore "2" gives span 0 to 1.
     */
    private fun setHomeWinnerStyle(gameScore: String, penaltyScore: String, minutoAMinuto: MinutoAMinuto) {
        val richedGameScore = SpannableString(gameScore)

        activity?.let { activity ->
            val font = ResourcesCompat.getFont(activity, R.font.helvetica_neue_lt_std_bd)
            mHomeWinner?.visibility = View.VISIBLE
            mAwayWinner?.visibility = View.GONE
            if (minutoAMinuto.homeScore != null) {
                val homeScoreLength = minutoAMinuto.homeScore!!.length
                richedGameScore.setSpan(CustomTypefaceSpan("sans-serif", font), 0, homeScoreLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mGameScore?.text = richedGameScore
            }
            if (minutoAMinuto.homePenaltiesScore != null) {
                // Two more characters are added to the penalty span, e.g. homePenaltiesScore "4"
                // bolds the first three characters of the penalty text.
                val homePenaltyScoreLengthWithDash = minutoAMinuto.homePenaltiesScore!!.length + 2
                val richedPenaltyScore = SpannableString(penaltyScore)
                richedPenaltyScore.setSpan(CustomTypefaceSpan("sans-serif", font), 0, homePenaltyScoreLengthWithDash, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mPenaltyScore?.text = richedPenaltyScore
            }
        }
    }

    /**
     * Mirror of the home style counted from the end: with text "2 - 1" and awayScore "1" the span
     * runs from 4 to 5.
     */
    private fun setAwayWinnerStyle(gameScore: String, penaltyScore: String, minutoAMinuto: MinutoAMinuto) {
        val richedGameScore = SpannableString(gameScore)

        activity?.let { activity ->
            val font = ResourcesCompat.getFont(activity, R.font.helvetica_neue_lt_std_bd)
            mAwayWinner?.visibility = View.VISIBLE
            mHomeWinner?.visibility = View.GONE
            if (minutoAMinuto.awayScore != null) {
                val awayScoreLength = minutoAMinuto.awayScore!!.length
                richedGameScore.setSpan(CustomTypefaceSpan("sans-serif", font), gameScore.length - awayScoreLength, gameScore.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mGameScore?.text = richedGameScore
            }
            if (minutoAMinuto.awayPenaltiesScore != null) {
                val awayPenaltyScoreLength = minutoAMinuto.awayPenaltiesScore!!.length
                val richedPenaltyScore = SpannableString(penaltyScore)
                // The penalty span starts two characters before the away penalty score, e.g.
                // awayPenaltiesScore "3" on a 9-character text bolds 6 to 9.
                richedPenaltyScore.setSpan(CustomTypefaceSpan("sans-serif", font), penaltyScore.length - awayPenaltyScoreLength - 2, penaltyScore.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mPenaltyScore?.text = richedPenaltyScore
            }
        }
    }

    /**
     * Shows the incidents block when the match has incidents, and rebuilds the shared list only
     * when it may have changed.
     */
    private fun showIncidents(minutoAMinuto: MinutoAMinuto) {
        val incidentsListFromMAM = minutoAMinuto.incidents
        if (incidentsListFromMAM != null && incidentsListFromMAM.size > 0) {
            // The click listener is replaced on every refresh; a recycler height of 0 counts as
            // collapsed, so a click expands it and any other height collapses it.
            mTitleEventsDetail?.setOnClickListener {
                if (mRecyclerViewEventsDetailMAM != null && mRecyclerViewEventsDetailMAM!!.height == 0) {
                    // Expands down to the distance between the list and the bottom of the screen.
                    val distanceToBottom = ViewUtil.getDistanceToBottom(mRecyclerViewEventsDetailMAM, activity)
                    ExpandableAnimation.expand(mRecyclerViewEventsDetailMAM, ExpandableAnimation.MEDIUM_DURATION, distanceToBottom)
                    val drawableUp = resources.getDrawable(R.drawable.ic_keyboard_arrow_up_white_24)
                    mImageUpDownEventsDetail?.setImageDrawable(drawableUp)
                } else {
                    ExpandableAnimation.collapse(mRecyclerViewEventsDetailMAM, ExpandableAnimation.MEDIUM_DURATION, 0)
                    val drawableDown = resources.getDrawable(R.drawable.ic_keyboard_arrow_down_white_24)
                    mImageUpDownEventsDetail?.setImageDrawable(drawableDown)
                }
            }
            mRootEventsDetailMAM?.visibility = View.VISIBLE
            // Rebuild only when more incidents than shown arrive or the match id changed; e.g. 5
            // shown and 5 received for the same id changes nothing, while 6 received re-sorts and
            // replaces the list.
            if (incidentsListFromMAM.size > mIncidents.size || minutoAMinuto.id != lastMinutoAMinutoId) {
                lastMinutoAMinutoId = minutoAMinuto.id
                // Sorting happens in place on the response's own list before it is copied into
                // mIncidents.
                Collections.sort(incidentsListFromMAM, IncidentTimeComparator)
                mIncidents.clear()
                mIncidents.addAll(incidentsListFromMAM)
                mEventsDetailMAMAdapter?.notifyDataSetChanged()
            }
        } else {
            mRootEventsDetailMAM?.visibility = View.GONE
        }
    }

    /**
     * Builds the countdown text from whole minutes until dateTime.
     */
    private fun getMatchTime(minutoAMinuto: MinutoAMinuto): String {
        var gameState: String
        val nowCal = Calendar.getInstance()
        val timeNowUTC = Date(nowCal.time.time)
        val minutesUntilStartDate: Long = if (minutoAMinuto.dateTime != null) {
            val diff = minutoAMinuto.dateTime!!.time - timeNowUTC.time
            // Integer division truncates toward zero, so a start 30 seconds in the past gives 0
            // minutes rather than -1.
            diff / 1000 / 60
        } else {
            0
        }

        // Negative minutes show minute 0; above 60 shows hours and minutes, e.g. 150 gives
        // startIn(2, 30); from 0 to 60 shows minutes only, e.g. 45. A null dateTime gives
        // startsIn(0).
        if (minutesUntilStartDate < 0) {
            gameState = getString(R.string.matchTime, 0)
        } else if (minutesUntilStartDate > 60) {
            val hours = minutesUntilStartDate / 60L
            // minutesUntilStartDate is above 60 here, so the remainder is never negative and abs
            // does not change it.
            val minutes = Math.abs(minutesUntilStartDate - hours * 60)
            gameState = getString(R.string.startIn, hours, minutes)
        } else {
            gameState = getString(R.string.startsIn, minutesUntilStartDate)
        }

        return gameState
    }

    /**
     * INVISIBLE rather than GONE, so the layout keeps its space.
     */
    private fun hideStartTime() {
        mStartTimeGame?.visibility = View.INVISIBLE
        mStartLabel?.visibility = View.INVISIBLE
    }

    private fun showStartTime() {
        mStartTimeGame?.visibility = View.VISIBLE
        mStartLabel?.visibility = View.VISIBLE
    }

    /**
     * Runs after loadMinutoAMinutoData, so the plaque visibility it checks is already decided for
     * this response.
     */
    private fun setMinutoAMinutoStyle() {
        // Hides the aspect-ratio frame and switches the border to the match style.
        mFixedAspectRatioFrameLayout?.visibility = View.GONE
        mBorderStylePlayMinutoAMinuto?.background = resources.getDrawable(R.drawable.fab_style_m_a_m)
        // The match background is hidden while the plaque is on screen.
        if (mAdvertisingPlaqueContainer != null && mAdvertisingPlaqueContainer!!.visibility == View.VISIBLE) {
            mBackgroundMAM?.visibility = View.GONE
        } else {
            mBackgroundMAM?.visibility = View.VISIBLE
        }
        setShadow()
    }

    /**
     * Gives every scoreboard text a black shadow with radius 2 and offset 2,2; repeating it on
     * each refresh sets the same values again.
     */
    private fun setShadow() {
        val color = Color.BLACK
        mStadium?.setShadowLayer(2f, 2f, 2f, color)
        mPeriod?.setShadowLayer(2f, 2f, 2f, color)
        mStartLabel?.setShadowLayer(2f, 2f, 2f, color)
        mStartTimeGame?.setShadowLayer(2f, 2f, 2f, color)
        mGameState?.setShadowLayer(2f, 2f, 2f, color)
        mHomeName?.setShadowLayer(2f, 2f, 2f, color)
        mHomeWinner?.setShadowLayer(2f, 2f, 2f, color)
        mHowFinished?.setShadowLayer(2f, 2f, 2f, color)
        mGameScore?.setShadowLayer(2f, 2f, 2f, color)
        mPenaltyScore?.setShadowLayer(2f, 2f, 2f, color)
        mLabelGlobal?.setShadowLayer(2f, 2f, 2f, color)
        mGlobalScore?.setShadowLayer(2f, 2f, 2f, color)
        mAwayName?.setShadowLayer(2f, 2f, 2f, color)
        mAwayWinner?.setShadowLayer(2f, 2f, 2f, color)
        mReferee?.setShadowLayer(2f, 2f, 2f, color)
    }

    /**
     * Fails fast: a host that does not implement OnLiveNowListener gets a ClassCastException
     * naming the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            mListener = context as LiveNowFragment.OnLiveNowListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnLiveNowListener")
        }

    }

    /**
     * The icon follows mIsPlaying, but a playing audio note always forces the play icon; without a
     * context nothing is drawn.
     */
    fun updatePlayButton() {
        val appContext = context
        if (appContext != null) {
            if (mIsPlaying) {
                mPlayButtonFab?.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_pause))
            } else {
                mPlayButtonFab?.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_play))
            }

            // While an audio note plays, the button always shows play
            if (AudioNoteManager.isPlaying()) {
                mPlayButtonFab?.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_play))
            }
        }
    }

    /**
     * Hides the FAB; showPlayButton is the only way this class shows it again.
     */
    fun hidePlayButton() {
        mPlayButtonFab?.hide()
    }

    fun showPlayButton() {
        mPlayButtonFab?.show()
    }

    /**
     * Each resume tracks a page view and restarts the streaming → program → refresh chain.
     */
    override fun onResume() {
        super.onResume()

        AnalyticsManager.getInstance().trackPageView("Pantalla Vivo", "https://www.station.example")

        requestStreamingUrl()

        // The cast check only runs when Google APIs are available.
        if (GoogleApiUtils.isEnabled(mContext)) {
            hidePlayButtonAndStopPlayerIfChromeCastISRunning()
        }
    }

    /**
     * With a connected cast session the host is told to stop local playback and the play button is
     * hidden.
     */
    private fun hidePlayButtonAndStopPlayerIfChromeCastISRunning() {
        val chromeCastSession: CastSession? = CastHelper.getCurrentCastSession(mContext)
        if (chromeCastSession != null && chromeCastSession.isConnected) {
            if (mListener != null) {
                mListener!!.onLiveNowStop()
            }
            hidePlayButton()
        }
    }

    /**
     * First link of the chain: stores a new stream, then always asks for the current program
     * unless the request fails.
     */
    private fun requestStreamingUrl() {
        Log.d(TAG, "requestStreamingUrl")
        LiveNowApiClient.getCorrectStreamingData(activity, object : RequestEntityListener<Streaming> {

            override fun onResponse(streaming: Streaming?) {
                // Replies that arrive after the fragment is detached are dropped.
                if (!isAdded) return

                Log.d(TAG, "Streaming response $streaming")
                // The listener is notified and autoplay is tried only for a non-null stream; a
                // null one keeps the old stream but still fetches the program.
                if (streaming != null) {
                    mLiveStreaming = streaming
                    requestLiveNowInfo()
                    if (mListener != null) {
                        mListener!!.onLiveNowStreamingChanged(mLiveStreaming)
                    }
                    playAutomatically()
                } else {
                    requestLiveNowInfo()
                }
            }

            // A failure is only logged; requestLiveNowInfo is not called, so this path does not
            // start the refresh loop.
            override fun onError(exception: RequestException) {
                if (!isAdded) return

                Log.e(TAG, exception.message ?: "")
            }
        })
    }

    /**
     * This auto-plays only once after MainActivity returns from the background. It needs nothing
     * playing, neither the stream nor an audio note, a logged-in user and no connected cast
     * session. The flag is cleared before the call, so it does not fire again on the next
     * response.
     */
    private fun playAutomatically() {
        if (activity is MainActivity) {
            val mainActity = activity as MainActivity?
            val isPlaying = CustomPlayer.isPlaying()
            val isPlayingAudioNote = AudioNoteManager.isPlaying()
            if ((mainActity != null && mainActity.comesFromBackground
                            && !isPlaying && !isPlayingAudioNote)) {

                mainActity?.comesFromBackground = false

                val accessToken = MyApplication.getInstance()?.userAccessToken
                // Not while the stream is being cast, so it does not play on both devices.
                if (accessToken != null && !(GoogleApiUtils.isEnabled(mContext) && CastHelper.getCurrentCastSession(mContext)?.isConnected == true)) {
                    // Goes through the normal toggle, which needs mLiveStreaming, just stored by
                    // the response that led here.
                    playOrPausePlayer()
                }
            }
        }
    }

    /**
     * One tick of the refresh loop: a match switches to the scoreboard, no match or an error
     * switches back to the program cover.
     */
    private fun checkForMinutoAMinuto() {
        MinutoAMinutoApiClient.getMinutoAMinuto(activity, object : RequestEntityListener<MinutoAMinuto> {

            override fun onResponse(minutoAMinuto: MinutoAMinuto?) {
                if (!isAdded) return

                // The cover spinner is hidden on every outcome.
                mCoverProgress?.visibility = View.GONE

                if (minutoAMinuto != null) {
                    loadMinutoAMinutoData(minutoAMinuto)
                    setMinutoAMinutoStyle()
                    // startRefreshMinutoAMinutoData is a no-op when the interval is unchanged, so
                    // later ticks keep the existing loop.
                    startRefreshMinutoAMinutoData(ONE_MINUTE_IN_MILLISECONDS)
                    loadAdViewMAM()
                } else {
                    mMinutoAMinutoSection?.visibility = View.GONE

                    mLiveViewModel?.setMAMIsNotShowing()

                    mTournamentLogo?.visibility = View.GONE
                    loadProgramData()
                    // Switching from one to five minutes rebuilds the loop, and the rebuilt loop
                    // runs a check at once, so a missing match is checked twice in a row before
                    // the longer interval applies.
                    startRefreshMinutoAMinutoData(FIVE_MINUTES_IN_MILLISECONDS)
                }
            }

            // On error the interval is left as is; the runnable already reposted itself, so the
            // loop continues.
            override fun onError(exception: RequestException) {
                if (!isAdded) return

                mCoverProgress?.visibility = View.GONE
                mMinutoAMinutoSection?.visibility = View.GONE

                mLiveViewModel?.setMAMIsNotShowing()

                mTournamentLogo?.visibility = View.GONE
                loadProgramData()
            }
        })
    }

    /**
     * Starts or rebuilds the loop only when no handler exists, the loop is not running, or the
     * interval differs; e.g. running at 60000 and called with 60000 does nothing, while 300000
     * rebuilds it.
     */
    private fun startRefreshMinutoAMinutoData(intervalInMillis: Int) {
        // A reply that lands after onStop starts no loop; onResume starts it again.
        if (!isFragmentActive) return
        if (mHandler == null || !mIsRunningRefreshData || intervalInMillis != mIntervalRefreshMAM) {
            stopRefreshMinutoAMinutoData()
            mIntervalRefreshMAM = intervalInMillis
            // Handler() binds to the Looper of the calling thread.
            mHandler = Handler()
            val refreshProgram = object : Runnable {
                override fun run() {
                    try {
                        // The check is asynchronous, so the repost below happens before its
                        // response arrives and the loop goes on whatever that response is.
                        checkForMinutoAMinuto()

                        if (mHandler != null) {
                            // Reposts itself using the interval value at run time.
                            mHandler!!.postDelayed(this, mIntervalRefreshMAM.toLong())
                        }
                        // Set only when the runnable actually runs, not when it is posted.
                        mIsRunningRefreshData = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (mHandler != null) {
                // The first run is posted with no delay, so a new loop checks right away.
                mHandler!!.post(refreshProgram)
            }
        }
    }

    /**
     * Removes every callback on the handler and clears the flag; the handler object is kept, so
     * the next start sees the flag false and rebuilds the loop.
     */
    private fun stopRefreshMinutoAMinutoData() {
        if (mIsRunningRefreshData && mHandler != null) {
            mHandler!!.removeCallbacksAndMessages(null)
        }
        mIsRunningRefreshData = false
    }

    override fun onStop() {
        super.onStop()
        // Cleared before stopping, so replies that land after this cannot start a new loop.
        isFragmentActive = false
        stopRefreshMinutoAMinutoData()
    }

    override fun onStart() {
        super.onStart()

        // Set before onResume, so the chain started there can start the loop.
        isFragmentActive = true
    }

    /**
     * Shows the program cover from mNowProgram and tells the listener; with no program it does
     * nothing.
     */
    private fun loadProgramData() {
        if (mNowProgram != null) {
            // If a match had hidden the cover, detach/attach recreates the fragment's view,
            // resetting the match layout; commitAllowingStateLoss allows this even after state was
            // saved.
            if (mCoverImage?.visibility == View.GONE) {
                if (fragmentManager != null) {
                    val ft = fragmentManager!!.beginTransaction()
                    // The commit is scheduled rather than run at once, so the lines below still
                    // update the current views.
                    if (ft != null) {
                        ft.detach(this).attach(this).commitAllowingStateLoss()
                    }
                }
            }
            mCoverProgress?.visibility = View.GONE
            mCoverImage?.visibility = View.VISIBLE
            mCoverTitle?.text = mNowProgram?.title

            if (mContext?.applicationContext != null) {
                // Loads the cover with the player placeholder while the image arrives or if it
                // fails.
                ImageWrapper.load(mContext?.applicationContext, mNowProgram?.imageUrl, mCoverImage,  R.drawable.la_red_player_placeholder)
            }
            if (mListener != null) {
                mListener!!.onLiveNowProgramChanged(mNowProgram)
            }
        }
    }

    /**
     * Second link of the chain: stores the current program and starts the one-minute loop on both
     * success and error.
     */
    private fun requestLiveNowInfo() {
        Log.d(TAG, "requestLiveNowInfo")
        // Show loading animation just when image not loaded already
        mCoverProgress?.visibility = if (mCoverImage?.drawable == null) View.VISIBLE else View.GONE
        GuideApiClient.getCurrentShow(activity, object : RequestEntityListener<Program> {
            override fun onResponse(program: Program?) {
                if (!isAdded) return

                Log.d(TAG, "requestLiveNowInfo onResponse $program")
                // The program title, null included, is stored on the analytics singleton.
                AnalyticsManager.getInstance().currentProgramTitle = program?.title
                mNowProgram = program
                // If there is no minuto a minuto that overrides the programation stream info, load it,
                // otherwise it will stay in this loop checking for a minuto a minuto broadcast.
                startRefreshMinutoAMinutoData(ONE_MINUTE_IN_MILLISECONDS)
            }

            override fun onError(exception: RequestException) {
                if (!isAdded) return

                Log.e(TAG, exception.message ?: "")
                // On error the cover spinner is hidden and the loop still starts, so match checks
                // go on without program data.
                mCoverProgress?.visibility = View.GONE
                startRefreshMinutoAMinutoData(ONE_MINUTE_IN_MILLISECONDS)
            }
        })
    }

    /**
     * Callbacks to the host for play state, program and stream changes, and the cover anchor view.
     */
    interface OnLiveNowListener {
        fun onLiveNowPlay()
        fun onLiveNowStop()
        fun onLiveNowProgramChanged(program: Program?)
        fun onLiveNowAnchorView(anchorView: View?)
        fun onLiveNowStreamingChanged(streaming: Streaming?)
    }

    companion object {

        private val TAG = LiveNowFragment::class.java.simpleName
        /**
         * Bundle key read in onCreate and written by newInstance.
         */
        private const val ARG_IS_PLAYING = "com.cydadex.radios.lared.fragment.LiveNowFragment.IS_PLAYING"
        /**
         * 300000 ms, the loop interval while no match is returned.
         */
        private const val FIVE_MINUTES_IN_MILLISECONDS = 1000 * 60 * 5
        /**
         * 60000 ms, the loop interval while a match is shown, and the first interval after each
         * program request.
         */
        private const val ONE_MINUTE_IN_MILLISECONDS = 1000 * 60
        const val FIVE_SECONDS_IN_MILLISECONDS = 1000 * 5

        private const val NEWS_START_PAGE = 1

        @JvmStatic
        fun newInstance(isPlaying: Boolean): LiveNowFragment {
            val fragment = LiveNowFragment()
            val args = Bundle()
            args.putBoolean(ARG_IS_PLAYING, isPlaying)
            fragment.arguments = args
            return fragment
        }
    }
}
