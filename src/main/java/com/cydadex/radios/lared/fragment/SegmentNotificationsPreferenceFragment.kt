/*
 * Builds a settings screen of on/off switches for one notification segment (teams, competitions or
 * notification types) from JSON text passed in the arguments. Each switch change is mirrored to
 * push tags and topic subscriptions. newInstance packs the JSON and the segment type into the
 * arguments and keeps the interaction callback in a field. onCreate reads them back, adds a titled
 * category, and adds one SwitchPreference per array element, keyed by a segment prefix plus the
 * element id. The switch values live in the screen's shared preferences. This fragment listens to
 * them only between onResume and onPause, tagging and subscribing when a switch turns on and
 * removing both otherwise.
 */
package com.cydadex.radios.lared.fragment

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.network.FirebaseController
import com.cydadex.radios.lared.util.NotificationsUtils
import com.onesignal.OneSignal
import org.json.JSONArray

class SegmentNotificationsPreferenceFragment: PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set only by newInstance and not kept in the arguments, so a fragment recreated by the system
     * has it null and disableDrawerIndicator then does nothing.
     */
    private var mNotificationsInteractionInterface: NotificationsPreferencesFragment.NotificationsInteractionInterface? = null
    private var actionBar: ActionBar? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // PreferenceFragmentCompat calls this from inside super.onCreate, so preferenceScreen
        // already exists when onCreate adds to it below.
        addPreferencesFromResource(R.xml.nested_preferences)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        val preferenceScreen = preferenceScreen
        val category = PreferenceCategory(preferenceScreen.context)
        var arrowBack: Drawable? = null
        if (activity != null) {
            actionBar = (activity as AppCompatActivity).supportActionBar
            disableDrawerIndicator()
            arrowBack = ContextCompat.getDrawable(activity!!, R.drawable.arrow_back)
        }
        // The back arrow is tinted with the accent colour and installed as the home indicator only
        // when both the action bar and the drawable were obtained.
        if (actionBar != null && arrowBack != null) {
            arrowBack.setColorFilter(ContextCompat.getColor(activity!!, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP)
            actionBar!!.setDisplayHomeAsUpEnabled(true)
            actionBar!!.setHomeAsUpIndicator(arrowBack)
        }
        var segmentType = ""
        var values: String? = ""
        if (bundle != null) {
            values = bundle.getString(ARG_VALUES)
            segmentType = bundle.getString(ARG_SEGMENT_TYPE, "")
        }
        // A type matching none of the three constants, including the empty default when there are
        // no arguments, leaves the category without a title.
        if (segmentType == TYPE_NOTIFICATION_TYPES) {
            category.setTitle(R.string.types_notif_title)
        } else if (segmentType == TYPE_COMPETITIONS) {
            category.setTitle(R.string.competitions_notif_title)
        } else if (segmentType == TYPE_TEAMS) {
            category.setTitle(R.string.teams_notif_title)
        }
        preferenceScreen.addPreference(category)
        // Any parse failure stops the loop, whether from invalid JSON, a non-object element, or a
        // missing id or name field. Switches already added stay on screen, and the error is only
        // printed.
        try {
            val elements = JSONArray(values)
            for (i in 0 until elements.length()) {
                val element = elements.getJSONObject(i)
                val preference = SwitchPreference(preferenceScreen.context)
                // Kept as the key when segmentType matches none of the known types.
                var key = "not_set"
                if (segmentType == TYPE_COMPETITIONS) {
                    // The key is the segment prefix followed by the element id. For id 12 it is
                    // COMPETITION_PREFIX plus "12". The same string later serves as both the tag
                    // name and the topic name.
                    key = NotificationsUtils.COMPETITION_PREFIX + element.getString(ID_KEY)
                } else if (segmentType == TYPE_TEAMS) {
                    val teamId = element.getString(ID_KEY)
                    key = NotificationsUtils.TEAM_PREFIX + teamId
                    // The badge image loads asynchronously from an address built from the team id.
                    // The icon is set on this particular preference whenever the bitmap arrives,
                    // possibly after the switch is already shown.
                    Glide.with(this)
                            .asBitmap()
                            .load(URL_TEAM_IMAGE + teamId + URL_TEAM_IMAGE_EXTENSION)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    preference.icon = BitmapDrawable(resources, resource)
                                }

                                // Left empty, so a cleared load leaves whatever icon was last set.
                                override fun onLoadCleared(placeholder: Drawable?) {

                                }
                            })
                } else if (segmentType == TYPE_NOTIFICATION_TYPES) {
                    key = NotificationsUtils.NOTIFICATION_TYPES_PREFIX + element.getString(ID_KEY)
                }
                // The key binds the switch to a stored boolean in the screen's shared preferences,
                // which is what the change listener receives.
                preference.key = key
                preference.title = element.getString(LABEL_KEY)
                preferenceScreen.addPreference(preference)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun disableDrawerIndicator() {
        if (mNotificationsInteractionInterface != null) {
            mNotificationsInteractionInterface!!.disableDrawerIndicator()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so changes are handled only while the screen is
        // in the foreground.
        preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        // When the system blocks notifications, the whole screen is disabled so no switch can be
        // changed; once they are allowed again, it is enabled on the next resume.
        if (context != null) {
            preferenceScreen.isEnabled = NotificationManagerCompat.from(context!!).areNotificationsEnabled()
        }
    }

    override fun onPause() {
        super.onPause()
        preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // A key that is not a switch on this screen yields null and falls through to the removal
        // branch.
        val preference = findPreference<Preference>(key) as? SwitchPreference
        // Turning a switch on sends a tag named by the key, with the switch title as its value,
        // and subscribes to the topic of the same name. Any other change deletes that tag and
        // unsubscribes.
        if ((preference?.isChecked ?: false) && key.isNotEmpty()) {
            OneSignal.sendTag(key, preference?.title.toString())
            FirebaseController.getInstance().subscribeToTopic(key)
        } else {
            OneSignal.deleteTag(key)
            FirebaseController.getInstance().unSuscribeFromTopic(key)
        }
    }

    companion object {
        val TYPE_TEAMS = "teams"
        val TYPE_COMPETITIONS = "competitions"
        val TYPE_NOTIFICATION_TYPES = "types"
        val ID_KEY = "id"
        val LABEL_KEY = "name"
        /**
         * These two argument keys must match between newInstance, which writes them, and onCreate,
         * which reads them.
         */
        private val ARG_VALUES = "values"
        private val ARG_SEGMENT_TYPE = "type"
        private val URL_TEAM_IMAGE = "https://secure.images.akamai.opta.net/football/team/badges_150/"
        private val URL_TEAM_IMAGE_EXTENSION = ".png"

        /**
         * values is JSON array text whose elements are objects with "id" and "name" fields. type
         * picks the key prefix and the category title.
         */
        fun newInstance(values: String?, type: String, notificationsInteractionInterface: NotificationsPreferencesFragment.NotificationsInteractionInterface?): SegmentNotificationsPreferenceFragment {
            val segmentPreferenceFragment = SegmentNotificationsPreferenceFragment()
            val bundle = Bundle()
            bundle.putString(ARG_VALUES, values)
            bundle.putString(ARG_SEGMENT_TYPE, type)
            segmentPreferenceFragment.arguments = bundle
            segmentPreferenceFragment.mNotificationsInteractionInterface = notificationsInteractionInterface
            return segmentPreferenceFragment
        }
    }
}
