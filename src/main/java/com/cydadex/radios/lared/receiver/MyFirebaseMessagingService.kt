/*
 * Turns each incoming push message that carries a notification payload into a system notification
 * which, when tapped, opens MainActivity the way the launcher would. onMessageReceived hands the
 * message to sendNotification. That method builds the notification, registers its channel on
 * Android O and later, and posts it under one fixed id, so each new notification replaces the one
 * already shown. A message with no notification part posts nothing.
 */
package com.cydadex.radios.lared.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.cydadex.radios.lared.R
import com.cydadex.radios.lared.activity.MainActivity

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The token is only passed to the superclass; nothing here stores it or sends it anywhere.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        sendNotification(remoteMessage)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.notification
        if (notification != null) {
            // The MAIN action and the LAUNCHER category make a tap on the notification open the
            // app the same way its launcher icon does.
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)

            val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
            val builder = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                    .setContentTitle(notification.title)
                    .setContentText(notification.body)
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(notification.body))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_stat_app)
            // On Lollipop and later the accent colour tints the small icon and the notification
            // header.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && builder != null) {
                builder.color = ContextCompat.getColor(this, R.color.colorAccent)
            }
            // The channel id matches the one given to the builder. Creating a channel that already
            // exists does not change its importance, so doing this on every message is harmless.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = getString(R.string.channel_name)
                val description = getString(R.string.channel_description)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(getString(R.string.default_notification_channel_id), name, importance)
                channel.description = description
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            val notificationManagerCompat = NotificationManagerCompat.from(this)
            // NOTIFICATION_ID is always 10, so a second message overwrites the first notification
            // instead of stacking under it.
            notificationManagerCompat.notify(NOTIFICATION_ID, builder.build())
        }
    }

    companion object {
        val NOTIFICATION_ID = 10
        val FIREBASE_NOTIFICATION_CHANEL_ID = "firebase_channel"
    }
}
