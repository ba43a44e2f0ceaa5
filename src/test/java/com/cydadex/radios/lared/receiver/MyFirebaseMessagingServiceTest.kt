/*
 * Feeds MyFirebaseMessagingService two RemoteMessages directly and inspects Robolectric's
 * NotificationManager shadow. A data-only message must post nothing. A message whose bundle
 * carries the gcm.n keys must post exactly one notification. Its title and text come from the
 * message, and its channel and content intent come from the app.
 */
package com.cydadex.radios.lared.receiver

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.TestNet
import com.cydadex.radios.lared.activity.MainActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 17: a Firebase message with a notification is shown, opening MainActivity; a data-only message shows nothing. */
@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    @Before
    fun setUp() = TestNet.start()

    @Test
    fun notificationMessageIsPostedAndDataOnlyMessageIsNot() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val manager = shadowOf(notifications)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        // The message has only data and no notification part, so nothing may be posted.
        service.onMessageReceived(RemoteMessage.Builder("123@fcm.googleapis.com").addData("partido", "1").build())
        assertEquals(0, manager.allNotifications.size)

        // The gcm.n keys give the message a notification part, which RemoteMessage.Builder cannot
        // add, so the bundle is built by hand.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "¡Gol!")
            putString("gcm.n.body", "Atlético del Sur 1 - Deportivo Norte 0")
        }))
        val posted = manager.allNotifications.single()
        assertEquals("¡Gol!", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Atlético del Sur 1 - Deportivo Norte 0", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(service.getString(R.string.default_notification_channel_id), posted.channelId)
        // The channel must also exist in the NotificationManager, so the service has to create it
        // before posting.
        assertEquals(posted.channelId, notifications.getNotificationChannel(posted.channelId).id)
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }
}
