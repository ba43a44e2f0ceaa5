/*
 * Shows the push-notification settings screen: a master switch plus three sub-screens
 * (notification types, competitions, teams) whose titles show active and total counts. onCreate
 * starts two requests. The topic-list response sets the switch, enables or disables the
 * sub-screens, and writes each topic into shared preferences as true while resubscribing it. The
 * options response stores the three arrays, sets the titles and wires clicks that open
 * SegmentNotificationsPreferenceFragment. Between onResume and onPause a shared-preference
 * listener reacts to the switch. It checks the system-level notification permission and may send
 * the user to system settings, whose result comes back through onActivityResult.
 */
package com.cydadex.radios.lared.fragment

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.google.gson.Gson
import com.cydadex.radios.lared.AnalyticsManager
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.FirebaseController
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.NotificationOptionsApiClient
import com.cydadex.radios.lared.network.api.model.Competencia
import com.cydadex.radios.lared.network.api.model.Equipo
import com.cydadex.radios.lared.network.api.model.MyNotificationOptions
import com.cydadex.radios.lared.network.api.model.NotificationType
import com.cydadex.radios.lared.util.NotificationsUtils

class NotificationsPreferencesFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set to true only when the topic list contains NOTIFICATION_ENABLED_KEY; it then drives
     * whether the sub-screens are enabled.
     */
    var isNotificationsSubscribed = false
    /**
     * A one-shot iterator over a copy of the subscribed topics; once traversed it yields nothing.
     */
    var topics: Iterator<String>? = null
    /**
     * Filled only by newInstance and handed on to every segment fragment that this screen opens.
     */
    private var notificationsInteractionInterface: NotificationsInteractionInterface? = null
    /**
     * These three arrays stay null until the options response arrives; updateTitles dereferences
     * them with !!, so callers must wait until all three are set.
     */
    var notificationTypesArray: ArrayList<NotificationType>? = null
        internal set
    var competitionsArray: ArrayList<Competencia>? = null
        internal set
    var teamsArray: ArrayList<Equipo>? = null
        internal set

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preferences)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AnalyticsManager.getInstance().trackPageView("Pantalla Notificaciones", "")

        // obtengo la lista de topics a los que estoy suscripto
        FirebaseController.getInstance().getSubscribedTopics(context, object : RequestEntityListener<Iterator<String>> {
            override fun onResponse(topicList: Iterator<String>?) {
                // The isAdded check skips late responses after the fragment is detached, when
                // resources and activity are no longer usable.
                if (isAdded && topicList != null) {
                    // The iterator is copied into a list because the tags are needed three times
                    // (topics, the loop below and updateActiveOptions) and an iterator can be
                    // walked only once.
                    val tags = topicList.asSequence().toList()
                    topics = tags.iterator()
                    for (tag in tags) {
                        if (tag == NotificationsUtils.NOTIFICATION_ENABLED_KEY) {
                            if(activity != null) {
                                isNotificationsSubscribed = true
                                // Preference widgets are updated through runOnUiThread, so this
                                // response may be handled off the main thread.
                                activity!!.runOnUiThread { setupNotificationsState(true) }
                            }
                        }
                    }

                    if(activity != null)
                        // Runs after the loop, so when the enabled key is absent the sub-screens
                        // are disabled and the master topic is unsubscribed.
                        activity!!.runOnUiThread { setNotificationSettingsEnabled(isNotificationsSubscribed) }
                    updateActiveOptions(tags.iterator())
                }
            }

            // Errors are ignored; the switch keeps its persisted value and the sub-screens keep
            // their XML defaults.
            override fun onError(exception: RequestException) {

            }
        })

        NotificationOptionsApiClient.getNotificationOptions(context, object : RequestEntityListener<MyNotificationOptions> {
            override fun onResponse(notificationOptions: MyNotificationOptions) {
                if (isAdded) {
                    val gson = Gson()
                    notificationTypesArray = notificationOptions.tipos
                    // The as? cast yields null if the preference is not a PreferenceScreen, and
                    // the title and click setup are then skipped.
                    val typesPreference = findPreference<Preference>(resources.getString(R.string.notifications_types_key)) as? PreferenceScreen
                    // With, for example, 2 stored true values whose keys contain the types prefix
                    // and 5 types from the server, the title is formatted with 2 and 5.
                    typesPreference?.title = getString(
                        R.string.notifications_types_title,
                        getActiveCount(NotificationsUtils.NOTIFICATION_TYPES_PREFIX),
                        notificationTypesArray!!.size
                    )

                    // The array is serialized at click time, so the segment fragment gets whatever
                    // the field holds then.
                    typesPreference?.setOnPreferenceClickListener {
                        val notificationTypesJson = gson.toJson(notificationTypesArray)
                        openSegmntNotificationsPreferenceFragment(notificationTypesJson, SegmentNotificationsPreferenceFragment.TYPE_NOTIFICATION_TYPES, NOTIFICATION_TYPE_TAG)
                        true
                    }

                    competitionsArray = notificationOptions.competencias
                    val competitionsPreference = findPreference<Preference>(resources.getString(R.string.competitions_key)) as? PreferenceScreen
                    competitionsPreference?.title = getString(
                        R.string.competitions_title,
                        getActiveCount(NotificationsUtils.COMPETITION_PREFIX),
                        competitionsArray!!.size
                    )

                    competitionsPreference?.setOnPreferenceClickListener {
                        val competitionsJson = gson.toJson(competitionsArray)
                        openSegmntNotificationsPreferenceFragment(competitionsJson, SegmentNotificationsPreferenceFragment.TYPE_COMPETITIONS, COMPETITIONS_TAG)
                        true
                    }

                    teamsArray = notificationOptions.equipos
                    val teamsPreference = findPreference<Preference>(resources.getString(R.string.teams_key)) as? PreferenceScreen
                    teamsPreference?.title = getString(
                        R.string.teams_title,
                        getActiveCount(NotificationsUtils.TEAM_PREFIX),
                        teamsArray!!.size
                    )

                    teamsPreference?.setOnPreferenceClickListener {
                        val teamsJson = gson.toJson(teamsArray)
                        openSegmntNotificationsPreferenceFragment(teamsJson, SegmentNotificationsPreferenceFragment.TYPE_TEAMS, TEAMS_TAG)
                        true
                    }

                    // Recomputes all three titles, which repeats the formatting just done above.
                    updateTitles()
                }
            }

            override fun onError(exception: RequestException) {}
        })
    }

    /**
     * Swaps the main container for a segment fragment and adds the swap to the back stack, so Back
     * returns here. A failing transaction, such as a commit after state is saved, is printed and
     * swallowed.
     */
    fun openSegmntNotificationsPreferenceFragment(json: String?, notificationType: String, fragmentTag: String) {
        try {
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                replace(
                    R.id.main_container,
                    SegmentNotificationsPreferenceFragment.newInstance(
                        json,
                        notificationType,
                        notificationsInteractionInterface
                    ),
                    fragmentTag
                )
                addToBackStack(null)
                commit()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setupNotificationsState(subscribed: Boolean) {
        val preference = findPreference<Preference>(getString(R.string.notifications_enabled_key)) as? SwitchPreference
        preference?.isChecked = subscribed
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered here and removed in onPause, so switch changes are handled
        // only while the screen is resumed.
        preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)

        // Unchecking persists false, which fires onSharedPreferenceChanged (registered just above)
        // when the value changes. That turns the sub-screens off and unsubscribes the master
        // topic.
        if (!notificationsEnabledOnSettings()) {
            val preference = findPreference<Preference>(getString(R.string.notifications_enabled_key)) as? SwitchPreference
            preference?.isChecked = false
        }
        // The null checks guard the !! dereferences in updateTitles; the titles are refreshed on
        // return from a segment fragment.
        if (teamsArray != null && notificationTypesArray != null && competitionsArray != null) {
            updateTitles()
        }
    }

    fun updateTitles() {
        (findPreference<Preference>(resources.getString(R.string.teams_key)) as? PreferenceScreen)?.apply {
            title = getString(
                R.string.teams_title,
                getActiveCount(NotificationsUtils.TEAM_PREFIX),
                teamsArray!!.size
            )
        }

        (findPreference<Preference>(resources.getString(R.string.competitions_key)) as? PreferenceScreen)?.apply {
            title = getString(
                R.string.competitions_title,
                getActiveCount(NotificationsUtils.COMPETITION_PREFIX),
                competitionsArray!!.size
            )
        }

        (findPreference<Preference>(resources.getString(R.string.notifications_types_key)) as? PreferenceScreen)?.apply {
            title = getString(
                R.string.notifications_types_title,
                getActiveCount(NotificationsUtils.NOTIFICATION_TYPES_PREFIX),
                notificationTypesArray!!.size
            )
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * An unchecked switch always disables and unsubscribes. A checked switch subscribes only if
     * the system allows notifications; otherwise the dialog decides.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == getString(R.string.notifications_enabled_key)) {
            val preference = findPreference<Preference>(key) as? SwitchPreference
            if (preference != null && preference.isChecked) {
                if (!notificationsEnabledOnSettings())
                    showDialogNotificationsDisabled(preference)
                else setNotificationSettingsEnabled(true)
            } else setNotificationSettingsEnabled(false)
        }
    }

    /**
     * resultCode is ignored; the system permission is re-read directly, because the settings
     * screen returns no useful result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SETTINGS) {
            val preference = findPreference<Preference>(getString(R.string.notifications_enabled_key)) as? SwitchPreference
            if (notificationsEnabledOnSettings()) {
                setNotificationSettingsEnabled(true)
            } else {
                preference?.isChecked = false
            }
        }
    }

    /**
     * Counts shared-preference entries whose value is Boolean true and whose key contains the
     * prefix anywhere, not only at the start. Entries {a: true, b: false, c: "x"} with matching
     * keys give 1. Missing shared preferences give 0.
     */
    fun getActiveCount(prefix: String): Int {
        var totalActive = 0
        preferenceScreen.sharedPreferences?.let { preferences ->
            preferences.all.entries.forEach { entry ->
                val key = entry.key
                val value = entry.value

                if (key.contains(prefix) && value is Boolean && value)
                    totalActive++
            }
        }

        return totalActive
    }

    /*
     Activo desde el servidor los topics que no esten activos en la aplicación
     */
    fun updateActiveOptions(tags: Iterator<String>) {
        try {
            val preferences = preferenceScreen.sharedPreferences
            while (tags.hasNext()) {
                val tag = tags.next()
                // Each tag is stored as true, and apply writes it asynchronously, so the active
                // counts reflect server-side subscriptions.
                preferences!!.edit().putBoolean(tag, true).apply()

                // These two tags are still written to preferences above but are not resubscribed
                // as topics.
                if(tag != "Build Version" && tag != "App Version")
                    FirebaseController.getInstance().subscribeToTopic(tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Toggles all three sub-screens together and subscribes or unsubscribes the master enabled
     * topic to match.
     */
    fun setNotificationSettingsEnabled(isEnabled: Boolean) {
        (findPreference<Preference>(resources.getString(R.string.notifications_types_key)) as? PreferenceScreen)?.apply { this.isEnabled = isEnabled }
        (findPreference<Preference>(resources.getString(R.string.competitions_key)) as? PreferenceScreen)?.apply { this.isEnabled = isEnabled }
        (findPreference<Preference>(resources.getString(R.string.teams_key)) as? PreferenceScreen)?.apply { this.isEnabled = isEnabled }

        if (isEnabled) FirebaseController.getInstance().subscribeToTopic(NotificationsUtils.NOTIFICATION_ENABLED_KEY)
                else FirebaseController.getInstance().unSuscribeFromTopic(NotificationsUtils.NOTIFICATION_ENABLED_KEY)
    }

    /**
     * Returns false when the fragment has no context, for example while detached.
     */
    private fun notificationsEnabledOnSettings(): Boolean {
        context?.let {
            return NotificationManagerCompat.from(it).areNotificationsEnabled()
        }

        return false
    }

    private fun showDialogNotificationsDisabled(pref: SwitchPreference) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(getString(R.string.error_title))
            .setMessage(getString(R.string.error_notif_disabled_msg))
            .setPositiveButton(getString(R.string.configuration)) { dialog, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context != null)
                    // Opens this app's notification settings page; returning lands in
                    // onActivityResult with REQUEST_CODE_SETTINGS.
                    startActivityForResult(Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("android.provider.extra.APP_PACKAGE", context!!.packageName), REQUEST_CODE_SETTINGS)
                else {
                    // Below API 26 there is no settings screen to open, so the switch goes back off
                    // as on cancel.
                    pref.isChecked = false
                    dialog.dismiss()
                }
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                pref.isChecked = false
                // Unchecking persists false, which re-enters onSharedPreferenceChanged and
                // unsubscribes the master topic.
                dialog.dismiss()
            }
        builder.create().show()
    }


    /**
     * The only method is passed through to segment fragments; this class never calls it.
     */
    interface NotificationsInteractionInterface {
        fun disableDrawerIndicator()
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the return from the system notification
         * settings.
         */
        private const val REQUEST_CODE_SETTINGS = 1
        /**
         * These values serve as fragment transaction tags for the three segment screens.
         */
        const val NOTIFICATION_TYPE_TAG = "notification_types"
        const val COMPETITIONS_TAG = "competitions"
        const val TEAMS_TAG = "teams"

        /**
         * The interface is kept in a field, not in arguments, so a fragment recreated through the
         * no-argument constructor has it null.
         */
        fun newInstance(notificationsInteractionInterface: NotificationsInteractionInterface): NotificationsPreferencesFragment {
            return NotificationsPreferencesFragment().also {
                it.notificationsInteractionInterface = notificationsInteractionInterface
            }
        }
    }
}
