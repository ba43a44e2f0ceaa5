/*
 * Moves a device's push subscriptions onto Firebase topics. updateTags asks FirebaseController for
 * the topics the device already has. When that reply arrives it subscribes the app topics, and if
 * the reply was null it reads the OneSignal tags. A device tagged as having run before gets each
 * of its tag keys copied as a topic and is marked as migrated, both in shared preferences and in
 * OneSignal. Other devices get the enable topic plus the defaults from the server's notification
 * options. Errors from either request are dropped silently.
 */
package com.cydadex.radios.lared.util

import android.content.Context
import com.cydadex.radios.lared.MyApplication
import com.cydadex.radios.lared.network.FirebaseController
import com.cydadex.radios.lared.network.RequestEntityListener
import com.cydadex.radios.lared.network.RequestException
import com.cydadex.radios.lared.network.api.NotificationOptionsApiClient
import com.cydadex.radios.lared.network.api.model.MyNotificationOptions
import com.onesignal.OneSignal
import org.json.JSONObject

class NotificationsUtils {

    fun updateTags(context: Context) {
        FirebaseController.getInstance().getSubscribedTopics(context, object : RequestEntityListener<Iterator<String>?> {
            override fun onResponse(entity: Iterator<String>?) {
                FirebaseController.getInstance().suscribeAppTopics(context)
                // Only a null topic list starts the OneSignal migration; a non-null iterator, even
                // an empty one, skips it.
                if (entity == null) {
                    oneSignalToFirebase(context)
                }
            }

            // On error neither the app topics nor the migration run on this call.
            override fun onError(exception: RequestException) {
            }
        })
    }

    private fun oneSignalToFirebase(context: Context) {
        OneSignal.getTags(object : OneSignal.GetTagsHandler {
            override fun tagsAvailable(tags: JSONObject?) {
                // A null tag set is handled like a first run and gets the default topics.
                if (tags == null) {
                    subscribeDefaultTopics(context)
                } else {
                    // This tag marks a device that already ran under OneSignal, whose tags hold
                    // the user's choices and are copied; a device without it gets the defaults.
                    if (!tags.has(NOT_FIRST_RUN_TAG)) {
                        subscribeDefaultTopics(context)
                    } else {
                        // The enable topic is copied only while OneSignal reports an active
                        // subscription, so a user who turned push off stays off.
                        if (OneSignal.getPermissionSubscriptionState().subscriptionStatus.subscribed) {
                            FirebaseController.getInstance().subscribeToTopic(NOTIFICATION_ENABLED_KEY)
                        }

                        // Every other key becomes a topic name unchanged, including not_first_run
                        // itself. For example, the tags {equipo_5, not_first_run, App Version}
                        // become the topics equipo_5 and not_first_run.
                        for (key in tags.keys()) {
                            if (key != "Build Version" && key != "App Version") {
                                FirebaseController.getInstance().subscribeToTopic(key)
                            }
                        }

                        val prefs = context.getSharedPreferences(MyApplication.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        editor.putBoolean(MyApplication.WAS_MIGRATED_TO_FIREBASE, true)
                        // commit writes synchronously, so the flag is saved before the OneSignal
                        // tag is sent.
                        editor.commit()
                        OneSignal.sendTag(NotificationsUtils.WAS_MIGRATED, "true");
                    }
                }
            }
        })
    }

    private fun subscribeDefaultTopics(context: Context) {
        // The enable topic is subscribed before the options request, so it is kept even if that
        // request fails.
        FirebaseController.getInstance().subscribeToTopic(NOTIFICATION_ENABLED_KEY)
        NotificationOptionsApiClient.getNotificationOptions(context, object : RequestEntityListener<MyNotificationOptions> {
            override fun onResponse(notificationOptions: MyNotificationOptions) {
                val defaultTypes = notificationOptions.tipos
                for (notificationType in defaultTypes) {
                    if (notificationType.isEnableByDefault) {
                        // A type with id 3 gives the topic tipo_notificacion_3.
                        val tag = NOTIFICATION_TYPES_PREFIX + notificationType.id
                        FirebaseController.getInstance().subscribeToTopic(tag)
                    }
                }
                val defaultCompetencies = notificationOptions.competencias
                for (competencia in defaultCompetencies) {
                    if (competencia.isEnableByDefault) {
                        // A competition with id 7 gives the topic competencia_7.
                        val tag = NotificationsUtils.COMPETITION_PREFIX + competencia.id!!.toInt()
                        FirebaseController.getInstance().subscribeToTopic(tag)
                    }
                }
            }

            override fun onError(exception: RequestException) {}
        })
    }

    companion object {

        /**
         * The class holds no state, so one shared instance serves every caller.
         */
        val instance = NotificationsUtils()

        val WAS_MIGRATED = "was_migrated"
        val TEAM_PREFIX = "equipo_"
        val COMPETITION_PREFIX = "competencia_"
        val NOTIFICATION_TYPES_PREFIX = "tipo_notificacion_"
        val NOTIFICATION_ENABLED_KEY = "enable_notifications"
        private val NOT_FIRST_RUN_TAG = "not_first_run"
    }
}
