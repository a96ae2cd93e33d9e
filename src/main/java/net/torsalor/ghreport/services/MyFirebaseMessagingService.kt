/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message becomes a notification that
 * opens NotificationActivity when tapped. Each refreshed token is saved to the private settings
 * preferences. On Android 8.0 and later, the channel is registered before the notification is
 * posted.
 */
package net.torsalor.ghreport.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.res.ResourcesCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import net.torsalor.ghreport.NotificationActivity
import net.torsalor.ghreport.R

class MyFirebaseMessagingService : FirebaseMessagingService(){
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this,  NotificationActivity::class.java), 0)

        // This channel id must match the one created below, or Android 8.0 and later will not show
        // the notification; title and body are null when the message has no notification payload.
        val notificationBuilder =  NotificationCompat.Builder(this, "NewsAndNotification")
            .setContentTitle(remoteMessage.notification?.title )
            .setContentText(remoteMessage.notification?.body )
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null ))
            .setContentIntent(pendingIntent )
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION ))
            .setAutoCancel(true)
            .build()

        val notificationManager = NotificationManagerCompat.from(applicationContext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("NewsAndNotification", "News and notifications", NotificationManager.IMPORTANCE_DEFAULT))
        // The fixed id 33 makes each new message replace the previous notification.
        notificationManager.notify(33, notificationBuilder)

    }

    override fun onNewToken(token: String?) {
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        // apply writes to disk asynchronously.
        prefs.edit().putString("FIREBASE_TOKEN", token ).apply()
    }
}
