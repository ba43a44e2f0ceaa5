/*
 * Shows which user is signed in on an account screen and lets them end the session. onCreate
 * records a page view. onCreateView inflates the layout, reads the stored user from the
 * application's preferences and wires the close-session button. That button clears the stored
 * token, pauses the shared player, stops the streaming service, shows a toast, switches the host
 * activity to the login screen and signs out of Facebook.
 */
package com.cydadex.radios.lared.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.facebook.login.LoginManager
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.PreferencesManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.MainActivity
import com.cydadex.radios.lared.player.CustomPlayer
import com.cydadex.radios.lared.player.StreamingService

class UserDataFragment : Fragment() {
    private var user: TextView? = null
    private var name: TextView? = null
    private var lastName: TextView? = null
    private var password: TextView? = null
    private var closeSession: Button? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsManager.getInstance().trackPageView("Pantalla Cuenta", "")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_user_data, container, false)
        val app = MyApplication.getInstance()
        val preferencesManager = app?.preferences
        val currentUser = preferencesManager?.user
        user = view.findViewById(R.id.username)
        // The application, its preferences or the stored user may be null, and then a null user
        // name is passed to the format string.
        user?.text = getString(R.string.logged_as, currentUser?.userName)
        closeSession = view.findViewById(R.id.close_session)
        closeSession?.setOnClickListener {
            PreferencesManager.deleteUserToken()
            val player = CustomPlayer.getInstance().player
            // The shared player may not exist yet. Setting playWhenReady to false pauses playback
            // without releasing the player.
            if (player != null) player.playWhenReady = false
            val context = MyApplication.getInstance()?.applicationContext
            // The stop intent is sent only when the application context is available. Otherwise
            // playback stays paused and the service is left alone.
            if (context != null) {
                activity?.startService(
                    StreamingService.newIntentStop(
                        context
                    )
                )
            }
            // The host activity must be a MainActivity, because the cast on the next line fails
            // for any other host.
            Toast.makeText(activity, R.string.session_closed, Toast.LENGTH_SHORT).show()
            (activity as MainActivity).showLoginFragment()
            LoginManager.getInstance().logOut()
        }
        return view
    }

    companion object {
        fun newInstance(): UserDataFragment {
            return UserDataFragment()
        }
    }
}
