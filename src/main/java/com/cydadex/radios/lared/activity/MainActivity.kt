/*
 * Hosts the radio app's main screen: a navigation drawer swaps content fragments into one
 * container, and a bottom sheet shows the audio-note queue. Live playback runs in a bound
 * StreamingService, which is started or stopped through the live-now fragment's callbacks. Cast
 * session events take over from local playback. A broadcast receiver, EventBus messages and the
 * cast listener all reach the live-now fragment by looking it up by tag in the main container.
 * Deep links arriving in onCreate or onNewIntent either open an audio note or confirm a user
 * registration. Location permission is requested once the Google API client connects.
 */
package com.cydadex.radios.lared.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import com.google.firebase.iid.FirebaseInstanceId
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.cast.CastHelper
import com.cydadex.radios.lared.cast.CastMedia
import com.cydadex.radios.lared.fragment.GuideFragment
import com.cydadex.radios.lared.fragment.LiveNowFragment
import com.cydadex.radios.lared.fragment.NoteDetailFragment
import com.cydadex.radios.lared.fragment.NotificationsPreferencesFragment
import com.cydadex.radios.lared.fragment.ProgramsFragment
import com.cydadex.radios.lared.fragment.UserDataFragment
import com.cydadex.radios.lared.fragment.UserFragment
import com.cydadex.radios.lared.fragment.dialog.HiddenDebugInfoDialogFragment
import com.cydadex.radios.lared.fragment.dialog.ProgressDialogFragment
import com.cydadex.radios.lared.fragment.dialog.SimpleDialogFragment
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.LiveNowApiClient
import com.cydadex.radios.lared.network.api.LoginApiClient
import com.cydadex.radios.lared.network.api.model.MessageEvent
import com.cydadex.radios.lared.network.api.model.Program
import com.cydadex.radios.lared.network.api.model.Streaming
import com.cydadex.radios.lared.network.api.model.Token
import com.cydadex.radios.lared.player.AudioNoteManager
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.player.QueueManager
import com.cydadex.radios.lared.player.StreamingService
import com.cydadex.radios.lared.util.ApplicationInfo
import com.cydadex.radios.lared.util.GoogleApiUtils
import com.cydadex.radios.lared.util.PermissionUtil
import com.cydadex.radios.lared.util.TextUtil
import com.onesignal.OneSignal

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class MainActivity : CastActivity(), NavigationView.OnNavigationItemSelectedListener,
    LiveNowFragment.OnLiveNowListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LifecycleObserver {

    /**
     * Only a streaming action whose STOP extra is true resets the live-now fragment to not
     * playing. Other broadcasts on the same action are ignored.
     */
    private val mStreamingReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.cydadex.radios.lared.action.STREAMING_ACTION"
                && intent.getBooleanExtra("com.cydadex.radios.lared.action.STOP", false)
            ) {
                Log.d(TAG, "Broadcast stop action received.")
                updateLiveNowFragment(false)
            }
        }
    }

    /**
     * Drawer toggle, also changed by changeMenuIcon and by the notifications screen, which can
     * turn its drawer indicator off.
     */
    var toggle: ActionBarDrawerToggle? = null
    // Set in onStop when an audio note was still playing
    var playingAudioBeforeStop = false
    /**
     * Hidden unless checkIfContactDataExists receives both a phone number and a message text.
     */
    var sendWhatsAppImageView: ImageView? = null
    var contactPhoneNumber: String? = null
    var contactMessageText: String? = null

    /**
     * Set to true whenever the whole app process comes to the foreground (see onMoveToForeground),
     * not only when this activity starts.
     */
    var comesFromBackground = false

    /**
     * Program currently on air, as reported by the live-now fragment. It supplies the WhatsApp
     * text, the notification title and the cast thumbnail.
     */
    private var mNowProgram: Program? = null
    /**
     * Streaming source reported by the live-now fragment. startStreaming does nothing until this
     * is set.
     */
    private var mStreaming: Streaming? = null
    /**
     * Analytics payload for cast start and stop, holding "streamingURL" and "isLiveFeed". It stays
     * null until the first streaming change arrives.
     */
    private var mStreamingData: HashMap<String, String>? = null

    private var drawer: DrawerLayout? = null

    /**
     * Raised on touch down on the drawer header image and cleared on touch up. The delayed check
     * in setHiddenDebugInfoMenu reads it.
     */
    internal var mIsLongPress = false
    /**
     * True between onStart and onStop, so the delayed debug dialog is not shown once the activity
     * is stopped.
     */
    internal var isActivityActive = false

    /**
     * Hold time in milliseconds, 5000 = 5 seconds, before the hidden debug dialog opens.
     */
    internal val mLongClickDuration = 5000
    private var mLocation: Location? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mAnchorView: View? = null
    private var mQueueFragment: View? = null
    private var mQueueOverlay: View? = null
    private var mMainContainer: View? = null
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var mContext: Context? = null


    /**
     * Tracks whether the service is bound, so onStop unbinds only after a connection was made.
     */
    private var mBound: Boolean = false
    private var mStreamingService: StreamingService? = null


    /**
     * Binding callbacks for StreamingService, bound in onStart and unbound in onStop.
     */
    protected var mConnection: ServiceConnection = object : ServiceConnection {

        // On binding, the service reference is stored and the live-now fragment is synced with the
        // player state. The advertising ID lookup starts only here because setDeviceId needs the
        // service.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as StreamingService.StreamingBinder
            mStreamingService = binder.service
            mBound = true
            updateLiveNowFragment(CustomPlayer.isPlaying())
            setDeviceId()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            mBound = false
        }
    }

    /**
     * Cast session callbacks, registered in onResume and removed in onPause. A successful or
     * resumed session replaces local playback. A failed, suspended or ended session brings back
     * the local play button.
     */
    private val mSessionManagerListenerStream = object : SessionManagerListener<Session> {
        override fun onSessionStarting(session: Session) {
            Log.i(TAG, "Cast Started!")
        }

        // The media is loaded on the receiver first. Then local playback is stopped and the play
        // button hidden, because the session is connected by now.
        override fun onSessionStarted(session: Session, sessionId: String) {
            Log.i(TAG, "Cast Started!")
            dispatchCast()
            hidePlayButtonAndStopPlayerIfChromeCastISRunning()

            // mStreamingData may still be null here if no streaming has been reported yet.
            AnalyticsManager.getInstance().trackCastStart(mStreamingData)
        }

        override fun onSessionStartFailed(session: Session, error: Int) {
            Log.i(TAG, "Cast Failed!")
            showPlayButton()
        }

        override fun onSessionEnding(session: Session) {
            Log.i(TAG, "Session onSessionEnding!")
        }

        override fun onSessionResumed(session: Session, wasSuspended: Boolean) {
            Log.i(TAG, "Cast Resumed!")
            // A resumed session is casting again, so the play button is hidden as on a start.
            hidePlayButtonAndStopPlayerIfChromeCastISRunning()
        }

        override fun onSessionResumeFailed(session: Session, error: Int) {
            //Do nothing
        }

        // Suspension is tracked as a cast stop, the same as an ended session.
        override fun onSessionSuspended(session: Session, reason: Int) {
            Log.i(TAG, "Session Suspended!")
            showPlayButton()
            AnalyticsManager.getInstance().trackCastStop(mStreamingData)
        }

        override fun onSessionEnded(session: Session, error: Int) {
            Log.i(TAG, "Session Ended!")
            showPlayButton()
            AnalyticsManager.getInstance().trackCastStop(mStreamingData)
        }

        override fun onSessionResuming(session: Session, sessionId: String) {
            //Do nothing
        }
    }

    /**
     * Built empty and filled with the streaming action in onStart.
     */
    private val mIntentFilterReceiver = IntentFilter()

    /**
     * Acts only when a cast session exists and is connected. It stops local streaming and hides
     * the play button, so the stream does not play on the phone and on the cast device at once.
     */
    private fun hidePlayButtonAndStopPlayerIfChromeCastISRunning() {
        val castSession = CastHelper.getCurrentCastSession(mContext)
        if (castSession != null && castSession.isConnected) {
            stopStreaming()
            hidePlayButton()
        }
    }

    /**
     * Handles VIEW deep links only. A path starting with "/audio-detail/" opens that note's detail
     * on the back stack. Any other path is taken as a registration confirmation link. onCreate
     * calls this with the launch intent, so cold-start links take the same path.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action && data != null) {
            val path = data.path
            if (path != null && path.startsWith("/audio-detail/")) {
                val noteId = TextUtil.getNoteIdFromDeepLink(data)
                val noteDetailFragment = NoteDetailFragment.newInstance(noteId, data.toString())
                showFragmentDeepLink(noteDetailFragment)
            } else {
                confirmRegistration(data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Observes the process lifecycle, not the activity, so onMoveToForeground fires when the
        // app as a whole comes to the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Registers this activity with the shared AudioNoteManager and subscribes to EventBus, so
        // onMessageEvent receives queue events from here until onDestroy.
        AudioNoteManager.getInstance().context = this
        EventBus.getDefault().register(this)
        mContext = this
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        mQueueFragment = findViewById(R.id.queue_fragment_container)
        mMainContainer = findViewById(R.id.main_container)
        mQueueOverlay = findViewById(R.id.queue_overlay)

        if (mQueueOverlay != null) {
            // Tapping the dim overlay collapses the queue sheet.
            mQueueOverlay!!.setOnClickListener {
                mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        if (mQueueFragment != null) {
            mBottomSheetBehavior = BottomSheetBehavior.from(mQueueFragment!!)
        }

        // The overlay follows the sheet state. It is visible while the sheet is expanded, dragging
        // or settling, and gone when the sheet is collapsed or hidden.
        mBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        if (mQueueOverlay != null) {
                            mQueueOverlay!!.visibility = View.GONE
                        }
                        Log.d("mBottomSheetBehavior", "Hidden")
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        if (mQueueOverlay != null) {
                            mQueueOverlay!!.visibility = View.VISIBLE
                        }
                        Log.d("mBottomSheetBehavior", "Expanded")
                    }
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        if (mQueueOverlay != null) {
                            mQueueOverlay!!.visibility = View.VISIBLE
                        }
                        Log.d("mBottomSheetBehavior", "Dragging")
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        if (mQueueOverlay != null) {
                            mQueueOverlay!!.visibility = View.GONE
                        }
                        Log.d("mBottomSheetBehavior", "Collapsed")
                    }
                    BottomSheetBehavior.STATE_SETTLING -> {
                        if (mQueueOverlay != null) {
                            mQueueOverlay!!.visibility = View.VISIBLE
                        }
                        Log.d("mBottomSheetBehavior", "Settling")
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.d("mBottomSheetBehavior", "Sliding")
            }
        })

        setSupportActionBar(toolbar)

        sendWhatsAppImageView = findViewById(R.id.imageViewWhatsApp)
        // Starts an async request. The WhatsApp icon appears only when the response arrives with
        // contact data.
        checkIfContactDataExists()

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // App-start analytics are skipped for launches from a notification, which set this extra
        // through newIntent.
        val openedFromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false)
        if (!openedFromNotification) {
            AnalyticsManager.getInstance().trackAppStart(this)
        }

        //Request permissions
        requestPermissions()

        // Add Tags to OneSignal
        val mTags = HashMap<String, String?>()
        // Each call reads the app's info again. The version name and code are sent to OneSignal as
        // tags.
        mTags["App Version"] = ApplicationInfo.getInfo(this)["version_name"]
        mTags["Build Version"] = ApplicationInfo.getInfo(this)["version_code"]
        OneSignal.sendTags(JSONObject(mTags))

        // The client is only built here. It connects in onStart and disconnects in onStop, and
        // onConnected then checks the location permission.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        }


        drawer = findViewById(R.id.drawer_layout)

        // The toggle is added to the drawer and synced so the hamburger icon matches the drawer
        // state.
        toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        if (drawer != null) {
            drawer!!.addDrawerListener(toggle!!)
        }
        if (toggle != null) {
            toggle!!.syncState()
        }

        // With fragments on the back stack, the toolbar icon pops a note detail, otherwise it
        // opens the drawer. Either way changeMenuIcon then restores the menu indicator. With an
        // empty back stack it always opens the drawer, first collapsing the queue sheet.
        toolbar.setNavigationOnClickListener {
            if (supportFragmentManager.backStackEntryCount > 0) {
                val lastFragment =
                    supportFragmentManager.findFragmentById(R.id.main_container)
                if (lastFragment is NoteDetailFragment) {
                    supportFragmentManager.popBackStack()
                } else {
                    mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    drawer?.openDrawer(GravityCompat.START)
                }
                changeMenuIcon()
            } else {
                if (drawer != null) {
                    mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    drawer?.openDrawer(GravityCompat.START)
                }
            }
        }

        val navigationView = findViewById<View>(R.id.nav_view) as? NavigationView
        navigationView?.setNavigationItemSelectedListener(this)

        // Select first item.
        navigationView?.menu?.getItem(0)?.isChecked = true
        // Runs the Live Now menu action, so onNavigationItemSelected puts the live-now fragment
        // into the main container at start.
        navigationView?.menu?.performIdentifierAction(R.id.nav_live_now, 0)

        setHiddenDebugInfoMenu()

        checkVersionUpdate()

        // Shows or hides the queue sheet to match the queue's current contents at launch.
        checkQueueState()

        // The launch intent is passed through the same deep-link handling that later intents get.
        onNewIntent(intent)
    }

    private fun checkIfContactDataExists() {
        // Fills the WhatsApp contact fields from the streaming data. On error only a log entry is
        // written and the icon stays as the layout left it.
        LiveNowApiClient.getCorrectStreamingData(this, object : RequestEntityListener<Streaming> {
            override fun onResponse(entity: Streaming?) {
                if (entity?.phoneNumber != null && entity.messageText != null) {
                    contactPhoneNumber = entity.phoneNumber
                    contactMessageText = entity.messageText
                    sendWhatsAppImageView?.visibility = View.VISIBLE
                    sendWhatsAppImageView?.setOnClickListener { sendWhatsapp() }
                }
            }

            override fun onError(exception: RequestException) {
                Log.e(TAG, exception.message!!)
            }
        })
    }

    /**
     * Does nothing until a current program is known. The placeholder "{{programa}}" in the message
     * is replaced by the program title, or by an empty string if there is no title. For example,
     * "Hi {{programa}}" with the title "News" becomes "Hi News", which is URL-encoded into the
     * text parameter. The phone number is passed unchanged.
     */
    internal fun sendWhatsapp() {
        if (mNowProgram != null) {
            val phoneNumber = contactPhoneNumber
            val message = contactMessageText
            val programName = (if (mNowProgram!!.title != null) mNowProgram!!.title else "")!!
            val messageWithProgram = message?.replace("{{programa}}", programName)
            val url = java.lang.String.format(
                "https://api.whatsapp.com/send?phone=%s&text=%s", phoneNumber,
                Uri.encode(messageWithProgram)
            )
            val uri = Uri.parse(url)
            startActivity(Intent(Intent.ACTION_VIEW, uri))

            // Analytics record the program title and the number that was contacted.
            val mapAnalytics = HashMap<String, String?>()
            mapAnalytics["program"] = mNowProgram?.title
            mapAnalytics["number"] = phoneNumber
            AnalyticsManager.getInstance().trackWhatsAppIntent(mapAnalytics)
        }
    }

    /**
     * Reads the user and token from the link and shows a progress dialog until the confirm request
     * answers. On success the OK button opens the user screen for that user. On error the OK
     * button calls this method again with the same link, so each retry shows a fresh progress
     * dialog.
     */
    internal fun confirmRegistration(uri: Uri) {
        val user = TextUtil.getUserFromDeepLlink(uri)
        val token = TextUtil.getTokenFromDeepLlink(uri)
        val progressDialog =
            ProgressDialogFragment.newInstance(getString(R.string.confirmation_in_progress))
        progressDialog.show(supportFragmentManager, "")
        LoginApiClient.confirmUser(this, user, token, object : RequestEntityListener<Token> {
            override fun onResponse(entity: Token) {
                progressDialog.dismiss()
                SimpleDialogFragment.newInstance(
                    2,
                    getString(R.string.confirmation_success),
                    getString(R.string.answer_login), object : SimpleDialogFragment.OkCancelListener {
                        override fun onOkSelected() {
                            startActivity(UserActivity.newIntent(this@MainActivity, user))
                        }

                        override fun onCancelSelected() {}
                    })
                    .show(supportFragmentManager, "")
            }

            override fun onError(exception: RequestException) {
                progressDialog.dismiss()
                SimpleDialogFragment.newInstance(
                    2,
                    getString(R.string.confirmation_error),
                    getString(R.string.answer_retry), object : SimpleDialogFragment.OkCancelListener {
                        override fun onOkSelected() {
                            confirmRegistration(uri)
                        }

                        override fun onCancelSelected() {}
                    })
                    .show(supportFragmentManager, "")
            }
        })
    }

    /**
     * Puts the accent-tinted menu icon back as the up indicator and re-enables the drawer
     * indicator. Clearing the toggle's navigation click listener leaves the toolbar listener from
     * onCreate to handle taps.
     */
    private fun changeMenuIcon() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        var drawable = ContextCompat.getDrawable(this, R.drawable.ic_menu)
        drawable?.setColorFilter(
            ContextCompat.getColor(this, R.color.colorAccent),
            PorterDuff.Mode.SRC_ATOP
        )
        supportActionBar!!.setHomeAsUpIndicator(drawable)
        if (toggle != null) toggle!!.isDrawerIndicatorEnabled = true
        if (toggle != null) toggle!!.setToolbarNavigationClickListener(null)
    }

    /**
     * Holding the drawer header image for mLongClickDuration opens a dialog with the version name
     * and the Firebase instance token. The touch listener returns true, so it consumes every touch
     * on the image.
     */
    private fun setHiddenDebugInfoMenu() {

        val navigationView = findViewById<View>(R.id.nav_view) as? NavigationView
        if (navigationView != null) {
            val header = navigationView.getHeaderView(0)
            val imageView = header.findViewById<View>(R.id.imageView) as ImageView?
            imageView?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {

                    if (event.action == MotionEvent.ACTION_DOWN) {

                        mIsLongPress = true

                        // When the delay ends, the dialog opens only if no ACTION_UP has cleared
                        // the flag and the activity is still started. For example, releasing after
                        // 3 seconds sets the flag false, so the check at 5 seconds does nothing.
                        Handler().postDelayed({
                            if (mIsLongPress && isActivityActive) {
                                val instanceId = FirebaseInstanceId.getInstance()
                                // The token is fetched asynchronously. A failed fetch shows no
                                // dialog.
                                instanceId.instanceId.addOnCompleteListener { task ->
                                    if (!task.isSuccessful) {
                                        return@addOnCompleteListener
                                    }
                                    val token = task.result?.token

                                    HiddenDebugInfoDialogFragment.newInstance(
                                        ApplicationInfo.getInfo(
                                            this@MainActivity
                                        )["version_name"], token
                                    )
                                        .show(supportFragmentManager, "")

                                }
                            }

                        }, mLongClickDuration.toLong())

                    } else if (event.action == MotionEvent.ACTION_UP) {
                        mIsLongPress = false
                    }
                    return true
                }
            })
        }
    }

    /**
     * Registers the cast listener while in the foreground. It also checks for an already connected
     * session, in case casting began while the activity was paused.
     */
    override fun onResume() {
        super.onResume()
        if (GoogleApiUtils.isEnabled(mContext)) {
            CastHelper.getSessionManager(mContext)?.addSessionManagerListener(mSessionManagerListenerStream)
            hidePlayButtonAndStopPlayerIfChromeCastISRunning()
        }
    }

    /**
     * Process-level ON_START, so this runs once each time the app as a whole moves to the
     * foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onMoveToForeground() {
        comesFromBackground = true
    }

    override fun onPause() {
        super.onPause()
        if (GoogleApiUtils.isEnabled(mContext)) {
            CastHelper.getSessionManager(mContext)?.removeSessionManagerListener(mSessionManagerListenerStream)
        }
        // Saves the player's SDK info on every pause.
        CustomPlayer.getInstance().storeSDKInfo()
    }

    /**
     * Registers the stop receiver and binds the streaming service for as long as the activity is
     * visible. The Google API client connects only while no location is held.
     */
    override fun onStart() {
        super.onStart()
        isActivityActive = true
        mIntentFilterReceiver.addAction("com.cydadex.radios.lared.action.STREAMING_ACTION")
        registerReceiver(mStreamingReceiver, mIntentFilterReceiver)
        val serviceIntent = Intent(this, StreamingService::class.java)
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE)
        if (mLocation == null) {
            mGoogleApiClient?.connect()
        }
    }

    /**
     * Tells the streaming service whether an audio note is still playing, then unbinds and
     * disconnects the Google API client.
     */
    override fun onStop() {
        super.onStop()
        isActivityActive = false
        if (AudioNoteManager.isPlaying()) {
            playingAudioBeforeStop = true
            StreamingService.playingAudio(true)
        } else {
            playingAudioBeforeStop = false
            StreamingService.playingAudio(false)

        }

        if (mBound) {
            unbindService(mConnection)
            mBound = false
        }
        mIntentFilterReceiver.addAction("com.cydadex.radios.lared.action.STREAMING_ACTION")
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            mGoogleApiClient?.disconnect()
        }
    }

    /**
     * An open drawer is closed first. Otherwise, if a deep-linked fragment is on the back stack,
     * the menu icon is restored before the default back handling pops it.
     */
    public override fun onBackPressed() {
        if (drawer != null && drawer!!.isDrawerOpen(GravityCompat.START)) {
            drawer!!.closeDrawer(GravityCompat.START)
        } else {
            if (supportFragmentManager.backStackEntryCount > 0) {
                changeMenuIcon()
            }
            super.onBackPressed()

        }
    }

    /**
     * Each drawer item maps to a new content fragment that replaces the main container. The
     * account item depends on whether a user access token exists. About shows a dialog without
     * changing the content. Unknown ids return false.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId

        val fragment: Fragment?

        when (id) {
            R.id.nav_programs -> fragment = ProgramsFragment()
            R.id.nav_guide -> fragment = GuideFragment()
            // The live-now fragment is told whether a stream or an audio note is already playing,
            // so its play state starts out right.
            R.id.nav_live_now -> fragment = LiveNowFragment.newInstance(isPlaying)
            R.id.nav_notifications -> fragment =
                    NotificationsPreferencesFragment.newInstance(notificationsInteractionInterface)
            R.id.nav_account -> {
                val app = MyApplication.getInstance()
                fragment = if (app?.userAccessToken != null) {
                    UserDataFragment.newInstance()
                } else {
                    UserFragment.newInstance()
                }
            }
            R.id.nav_about -> {
                showAboutDialog()
                if (drawer != null) drawer!!.closeDrawer(GravityCompat.START)
                return true
            }
            else -> return false
        }

        showFragment(fragment)

        if (drawer != null) drawer!!.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Each read builds a new callback object. It lets the notifications screen turn off the drawer
     * indicator.
     */
    private val notificationsInteractionInterface: NotificationsPreferencesFragment.NotificationsInteractionInterface
        get() = object : NotificationsPreferencesFragment.NotificationsInteractionInterface {
            override fun disableDrawerIndicator() {
                if (toggle != null) toggle!!.isDrawerIndicatorEnabled = false
            }
        }

    fun showLoginFragment() {
        showFragment(UserFragment.newInstance())
    }

    fun showUserDataFragment() {
        showFragment(UserDataFragment.newInstance())
    }

    fun showLiveFragment() {
        showFragment(LiveNowFragment.newInstance(false))
    }

    /**
     * Replaces the content without adding to the back stack. The shared tag is what
     * liveNowFragment later searches for.
     */
    private fun showFragment(fragment: Fragment?) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment!!, MAIN_FRAGMENT_CONTENT_TAG)
        transaction.commit()
    }

    /**
     * Same as showFragment, but the change is added to the back stack so Back or the toolbar icon
     * can return to the previous content.
     */
    private fun showFragmentDeepLink(fragment: Fragment?) {
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment!!, MAIN_FRAGMENT_CONTENT_TAG)
        transaction.addToBackStack(MAIN_FRAGMENT_CONTENT_TAG)
        transaction.commit()

    }

    /**
     * A result code of 200 means a location was picked. Its key is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")
        if (resultCode == 200) {
            val mBundle = data!!.extras
            val locationRequestKey =
                mBundle!!.getString("com.cydadex.radios.lared.activity.LocationActivity.EXTRA_LOCATION_RESULT_KEY")
            Log.d(TAG, "Location selected key: $locationRequestKey")
        }
    }

    /**
     * True if either the live stream player or the audio-note player is playing.
     */
    val isPlaying: Boolean
        get() = CustomPlayer.isPlaying() || AudioNoteManager.isPlaying()

    /**
     * False while the service is not bound.
     */
    fun isStreamingServicePlaying(): Boolean {
        val service = mStreamingService
        return (service != null && service.isPlaying)

    }

    /**
     * Starts the service with the current streaming source. From Android O a foreground service
     * start is required, and the service must then promote itself to the foreground.
     */
    private fun startStreaming() {
        if (mStreaming != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(StreamingService.newIntentStart(this, mStreaming))
            } else {
                startService(StreamingService.newIntentStart(this, mStreaming))
            }

        }
    }

    /**
     * Called from the live-now stop callback and when casting takes over.
     */
    private fun stopStreaming() {
        StreamingService.playingAudio(false)
        // The stream is paused here, as not every caller has paused it (a cast session starting
        // during playback). The stop intent then goes to the service unless an audio note is
        // still playing. The audio flag is cleared first so the service does not count the audio
        // note as active.
        CustomPlayer.getInstance().player?.playWhenReady = false
        if (!isPlaying) {
            startService(StreamingService.newIntentStop(this))
        }
    }

    override fun onLiveNowPlay() {
        startStreaming()
    }

    override fun onLiveNowStop() {
        stopStreaming()
    }

    /**
     * The service notification is retitled only while something is playing and the new program has
     * a title.
     */
    override fun onLiveNowProgramChanged(program: Program?) {
        mNowProgram = program
        if (isPlaying && mNowProgram != null && mNowProgram!!.title != null) {
            mStreamingService!!.updateNotification(mNowProgram!!.title!!)
        }
    }

    /**
     * Updates the source used by startStreaming and casting, and refreshes the analytics map sent
     * with cast events.
     */
    override fun onLiveNowStreamingChanged(streaming: Streaming?) {
        mStreaming = streaming
        if (mStreamingData == null) {
            mStreamingData = HashMap()
        }
        mStreamingData!!["streamingURL"] = mStreaming!!.url
        mStreamingData!!["isLiveFeed"] = "true"
    }

    override fun onLiveNowAnchorView(anchorView: View?) {
        mAnchorView = anchorView
    }

    /**
     * On connection only the location permission is checked, through getLocation.
     */
    override fun onConnected(bundle: Bundle?) {
        Log.d(TAG, "GoogleApiClient onConnected")
        getLocation()
    }

    override fun onConnectionSuspended(cause: Int) {
        Log.d(TAG, "GoogleApiClient onConnectionSuspended")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "GoogleApiClient onConnectionFailed")
    }

    /**
     * Once location permission is granted, getLocation runs again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PermissionUtil.PERMISSIONS_REQUEST_LOCATIONS) {
            if (PermissionUtil.grantLocationPermission(grantResults)) {
                Log.d(TAG, "Location Permission Granted")
                getLocation()
            }
        }
    }

    /**
     * Only asks for the location permission when it is missing.
     */
    private fun getLocation() {
        if (PermissionUtil.hasLocationPermissionNotGranted(this)) {
            ActivityCompat.requestPermissions(
                this, PermissionUtil.ACCESS_LOCATION,
                PermissionUtil.PERMISSIONS_REQUEST_LOCATIONS
            )
        }
    }

    /**
     * These helpers act only when the live-now fragment is the current content. Otherwise they do
     * nothing.
     */
    private fun updateLiveNowFragment(isPlaying: Boolean) {
        val fragment = liveNowFragment
        fragment?.setIsPlaying(isPlaying)
    }

    private fun hidePlayButton() {
        val fragment = liveNowFragment
        fragment?.hidePlayButton()
    }

    private fun showPlayButton() {
        val fragment = liveNowFragment
        fragment?.showPlayButton()
    }

    /**
     * Looks up the main container's tagged fragment and returns it only if it is a
     * LiveNowFragment.
     */
    private val liveNowFragment: LiveNowFragment?
        get() {
            val fragment = supportFragmentManager
                .findFragmentByTag(MAIN_FRAGMENT_CONTENT_TAG)
            return if (fragment is LiveNowFragment) fragment else null
        }

    /**
     * The advertising ID lookup is a blocking call that must not run on the main thread, so it
     * runs on a new thread. If it throws, or the service is gone, no device ID is passed on.
     */
    private fun setDeviceId() {
        val thread = Thread(object : Runnable {
            override fun run() {
                var adInfo: AdvertisingIdClient.Info? = null
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this@MainActivity.applicationContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (adInfo != null && mStreamingService != null) {
                    val adId = adInfo.id
                    mStreamingService!!.setDeviceId(adId)
                }
            }
        })
        thread.start()
    }

    /**
     * Shows the queue sheet when the queue has at least one entry, and hides it otherwise.
     */
    private fun checkQueueState() {
        if (QueueManager.getInstance().queue!!.size > 0) {
            showQueueContainer()
        } else {
            hideQueueContainer()
        }
    }

    /**
     * Acts only when the queue view is missing or not visible. It shows the sheet and resets the
     * main container to full size with zero margins.
     */
    private fun showQueueContainer() {
        val mParamFragment = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        )
        if (mQueueFragment == null || mQueueFragment!!.visibility != View.VISIBLE) {
            if (mQueueFragment != null) {
                mQueueFragment!!.visibility = View.VISIBLE
            }
            mParamFragment.setMargins(0, 0, 0, 0)
            mMainContainer?.layoutParams = mParamFragment
        }
    }

    /**
     * Collapses the sheet before hiding it and its overlay, so a later showQueueContainer starts
     * from the collapsed state.
     */
    private fun hideQueueContainer() {
        mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        val mParamFragment = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.MATCH_PARENT
        )
        if (mQueueFragment != null) {
            mQueueFragment!!.visibility = View.GONE
        }
        mParamFragment.setMargins(0, 0, 0, 0)
        mMainContainer?.layoutParams = mParamFragment
        mQueueOverlay?.visibility = View.GONE
    }

    /**
     * Delivered on the main thread, so views can be changed directly. A cleared queue hides the
     * sheet. An added item shows the sheet collapsed. A player error shows a toast. Other events
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        when (MessageEvent.AudioNoteEvents.findByValue(messageEvent.message)) {
            MessageEvent.AudioNoteEvents.CLEANED_QUEUE -> hideQueueContainer()
            MessageEvent.AudioNoteEvents.ADDED_TO_QUEUE -> {
                mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                showQueueContainer()
            }
            MessageEvent.AudioNoteEvents.PLAYER_ERROR -> Toast.makeText(
                this,
                getString(R.string.audio_not_working), Toast.LENGTH_SHORT
            ).show()
            else -> {}
        }
    }


    /**
     * Undoes the registrations made in onCreate and onStart: the stop receiver, EventBus and the
     * process lifecycle observer.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mStreamingReceiver)
        EventBus.getDefault().unregister(this)
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    private fun requestPermissions() {
        //Location permission
        if (PermissionUtil.hasLocationPermissionNotGranted(this@MainActivity)) {
            ActivityCompat.requestPermissions(
                this@MainActivity, PermissionUtil.ACCESS_LOCATION,
                PermissionUtil.PERMISSIONS_REQUEST_LOCATIONS
            )
        }
    }

    /**
     * Describes the live stream for casting, with a fixed title, the current program's image and
     * the current streaming URL, and marks it live.
     */
    private fun getCastMedia(): CastMedia {
        val media = CastMedia()
        media.title = "Radio La Red"
        media.thumb = mNowProgram?.imageUrl
        media.url = mStreaming?.url
        media.setLive(true)
        return media
    }

    /**
     * Loads the live stream on the connected receiver with autoplay from position 0. The listener
     * opens the expanded controls on the first status update and then removes itself, so the
     * screen opens only once per dispatch.
     */
    fun dispatchCast() {
        val mediaInfo = CastHelper.buildMediaInfo(this, getCastMedia())
        val castSession = CastHelper.getCurrentCastSession(mContext)
        if (castSession != null && castSession.remoteMediaClient != null) {
            castSession.remoteMediaClient?.addListener(object : RemoteMediaClient.Listener {
                override fun onStatusUpdated() {
                    val intent = Intent(this@MainActivity, ExpandedControlsActivity::class.java)
                    startActivity(intent)
                    castSession.remoteMediaClient?.removeListener(this)
                }

                override fun onMetadataUpdated() {
                    //Do nothing
                }

                override fun onQueueStatusUpdated() {
                    //Do nothing
                }

                override fun onPreloadStatusUpdated() {
                    //Do nothing
                }

                override fun onSendingRemoteMediaRequest() {
                    //Do nothing
                }

                override fun onAdBreakStatusUpdated() {
                    //Do nothing
                }
            })

            castSession.remoteMediaClient?.load(mediaInfo, true, 0)
        }
    }


    companion object {

        /**
         * Tag for whatever fragment fills the main container. liveNowFragment uses it for lookups.
         */
        const val MAIN_FRAGMENT_CONTENT_TAG = "com.cydadex.radios.lared.MAIN_FRAGMENT_CONTENT_TAG"
        private const val QUEUE_FRAGMENT_CONTENT_TAG =
            "com.cydadex.radios.lared.QUEUE_FRAGMENT_CONTENT_TAG"
        internal val TAG = MainActivity::class.java.simpleName
        /**
         * Extra key read in onCreate to skip app-start analytics.
         */
        private const val FROM_NOTIFICATION = "fromNotificaction"

        /**
         * Builds a launch intent that records whether the app was opened from a notification.
         */
        fun newIntent(context: Context, openedFromNotification: Boolean): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(FROM_NOTIFICATION, openedFromNotification)
            return intent
        }
    }

}
