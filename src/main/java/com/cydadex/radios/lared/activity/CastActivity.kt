/*
 * Adds Cast support to the screens built on it, once Google Play services are usable. onCreate
 * checks Play services: if they are available it sets up a cast state listener right away. If the
 * error can be resolved, it shows the resolution dialog once and sets up Cast when
 * onActivityResult reports success. The menu adds the route button, which gives the anchor for an
 * introductory overlay shown when cast devices appear. A session listener rebuilds the menu as
 * sessions start, fail or resume, and volume keys go to the cast context first.
 */
package com.cydadex.radios.lared.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem

import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.util.GoogleApiUtils

abstract class CastActivity : BaseActivity() {

    internal var mediaRouteMenuItem: MenuItem? = null
    internal var mIntroductoryOverlay: IntroductoryOverlay?=null
    /**
     * Keeps the resolution dialog to at most one showing per activity instance.
     */
    private var askGoogleApiAvailability = true
    /**
     * Set first thing in onCreate; reading it before then throws, because it is lateinit.
     */
    private lateinit var context: Context
    private var mMediaRouteButton: MediaRouteButton?=null
    private var mCastStateListener: CastStateListener?=null
    private var initCastAfterGoogleApiResolution:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context=this
        checkGoogleApiAvailability()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_chromecast, menu)
        // The returned item is kept so showIntroductoryOverlay can anchor to it; it stays null
        // until the menu is created.
        mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(applicationContext, menu, R.id.media_route_menu_item)
        return true
    }

    /**
     * Handles the result of the Play services error dialog opened with
     * PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            if (resultCode == ConnectionResult.SUCCESS){
                Log.i(TAG,"Google Api Enabled after Resolution!")
                // Cast is set up now, as onCreate does when Play services are available at once.
                initCastAfterGoogleApiResolution=true
                initCast()
            } else {
                Log.i(TAG,"Google Api NOT Enabled after Resolution!")
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        GoogleApiUtils.isEnabled(context)
    }

    override fun onResume() {
        super.onResume()
        GoogleApiUtils.isEnabled(context)
    }

    /**
     * Adds the listeners only after initCast has created mCastStateListener; the session listener
     * is added together with it.
     */
    private fun addCastListener() {
        val castContext=CastContext.getSharedInstance(this)
        if (castContext!=null && mCastStateListener!=null) {
            castContext.addCastStateListener(mCastStateListener!!)
            castContext.sessionManager.addSessionManagerListener(sessionManagerListenerMenu)
        }
    }

    /**
     * The started, start-failed and resumed callbacks call invalidateOptionsMenu, so the menu and
     * its route button are rebuilt for the new session state. The other callbacks only log or do
     * nothing.
     */
    private val sessionManagerListenerMenu: SessionManagerListener<Session> = object : SessionManagerListener<Session> {
        override fun onSessionStarting(session: Session?) {
            Log.i(TAG, "Cast Started!")
        }

        override fun onSessionStarted(session: Session?, sessionId: String) {
            invalidateOptionsMenu()
            Log.i(TAG, "Cast Started!")
        }

        override fun onSessionStartFailed(session: Session?, error: Int) {
            Log.i(TAG, "Cast Failed!")
            invalidateOptionsMenu()
        }

        override fun onSessionEnding(session: Session?) {
            Log.i(TAG,"Session onSessionEnding!")
        }

        override fun onSessionResumed(session: Session?, wasSuspended: Boolean) {
            invalidateOptionsMenu()
        }

        override fun onSessionEnded(session: Session?, error: Int) {
            Log.i(TAG, "Session Ended!")
        }

        override fun onSessionResumeFailed(session: Session?, error: Int) {

        }

        override fun onSessionSuspended(session: Session?, reason: Int) {

        }

        override fun onSessionResuming(session: Session?, sessionId: String) {

        }
    }

    /**
     * Prints the stack trace and logs the message, prefixed with "error", to Crashlytics.
     */
    private fun trackError(e:Exception) {
        e.printStackTrace()
        FirebaseCrashlytics.getInstance().log("error" + e.message)
    }

    override fun onPause() {
        super.onPause()
        GoogleApiUtils.isEnabled(context)
    }

    /**
     * When Play services are enabled, the cast context gets the key first, so volume keys can
     * adjust the cast device. If it does not use the key, normal dispatch runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val googleApiEnabled=GoogleApiUtils.isEnabled(this)
        return if (googleApiEnabled) {
            CastContext.getSharedInstance(this).onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event)
        } else super.dispatchKeyEvent(event)
    }

    /**
     * If the status is SUCCESS, Cast is set up at once. A resolvable error shows a dialog whose
     * answer arrives in onActivityResult. Any other status leaves Cast not set up for this
     * activity.
     */
    private fun checkGoogleApiAvailability() {
        //Verificamos que estén activados los servicios de Google
        val googleAPI=GoogleApiAvailability.getInstance()
        val status=googleAPI.isGooglePlayServicesAvailable(this)
        Log.i(TAG, "onCreate: Status= "+googleAPI.getErrorString(status))
        if (status==ConnectionResult.SUCCESS) {
            initCast()
        } else if (askGoogleApiAvailability && googleAPI.isUserResolvableError(status)) {
            askGoogleApiAvailability=false //So we don't ask user more than once!
            val dialog = googleAPI.getErrorDialog(this,status, PLAY_SERVICES_RESOLUTION_REQUEST)
            // getErrorDialog can return null, and then nothing is shown.
            dialog?.show()
        }
    }

    /**
     * Crea el listener que muestra el overlay introductorio cuando hay dispositivos de cast disponibles
     */
    private fun initCast() {
        // Any state other than NO_DEVICES_AVAILABLE, whether not connected, connecting or
        // connected, tries to show the overlay.
        mCastStateListener=object : CastStateListener {
            override fun onCastStateChanged(newState: Int) {
                if (newState!=CastState.NO_DEVICES_AVAILABLE) {
                    showIntroductoryOverlay()
                }
            }
        }
        addCastListener()
    }

    /**
     * Removes any earlier overlay so only one exists at a time. It builds a new one only when the
     * route item exists and is visible, and posts the build so it runs after the current message.
     * setSingleTime lets the library show it only once.
     */
    private fun showIntroductoryOverlay() {
        if (mIntroductoryOverlay!=null) {
            mIntroductoryOverlay?.remove()
        }
        // The null check just before means isVisible is a real Boolean here, so the !! holds.
        if (mediaRouteMenuItem!=null && mediaRouteMenuItem?.isVisible!!) {
            Handler().post {
                mIntroductoryOverlay=IntroductoryOverlay.Builder(this,mediaRouteMenuItem)
                    .setTitleText(R.string.introduction_cast)
                    .setOverlayColor(R.color.colorAccent)
                    .setSingleTime()
                    .setOnOverlayDismissedListener(object:IntroductoryOverlay.OnOverlayDismissedListener {
                        override fun onOverlayDismissed() {
                            // Cleared on dismissal so the next call does not try to remove an
                            // overlay that is already gone.
                            mIntroductoryOverlay=null
                        }

                    }).build()
                mIntroductoryOverlay?.show()
            }
        }
    }

    companion object {

        private val TAG = CastActivity::class.java.simpleName
        /**
         * Request code shared by the error dialog and the check in onActivityResult.
         */
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 1002


    }
}
