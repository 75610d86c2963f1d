/*
 * Posts the app-update notice on the messages channel, first making that channel on Android O and
 * later if it is missing. The notice opens the app's launch activity when tapped. Every notice
 * goes out under one tag and id 0, so the newest replaces any earlier one. A required notice is
 * ongoing and not auto-cancelled; otherwise a tap dismisses it.
 */
package updates

import lookup.ChannelLookup
import setup.ChannelSetup
import factory.ChannelFactory

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import org.galterix.gem.R

/**
 * Posts the app-update notice; a newer build's notice replaces the older one.
 */
object UpdateNotifier {
    private const val NOTIFICATION_TAG = "app_update"

    fun show(context: Context, buildNumber: Int, versionName: String, title: String, body: String, required: Boolean) {
        // The service makes the channel only for chat and general pushes, so it may be missing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (ChannelLookup.find(notificationManager) == null) {
                // prepare must run before create, which reads the name and importance that prepare
                // sets.
                ChannelSetup.prepare()
                val newChannel = ChannelFactory.create()
                ChannelFactory.applyBaseSettings(newChannel)
                ChannelFactory.applyAlertSettings(newChannel)
                ChannelFactory.applyDisplaySettings(newChannel)
                // An existing channel is left as it is, even one made elsewhere with other
                // settings.
                notificationManager.createNotificationChannel(newChannel)
            }
        }

        val builder = NotificationCompat.Builder(context, ChannelSetup.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // A required update stays until it is taken.
            .setOngoing(required)
            .setAutoCancel(!required)
        // An empty version name adds no subtext.
        if (versionName.isNotEmpty()) {
            builder.setSubText(versionName)
        }

        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (launchIntent != null) {
            launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            launchIntent.putExtra("type", "app_update")
            // Using the build number as request code keeps each build's PendingIntent apart;
            // FLAG_UPDATE_CURRENT refreshes the extras of one that already matches.
            builder.setContentIntent(PendingIntent.getActivity(context, buildNumber, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }

        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, 0, builder.build())
        } catch (e: SecurityException) {
            // Notification permission not granted
        }
    }
}
