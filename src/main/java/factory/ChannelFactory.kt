/*
 * Builds the messages channel from ChannelSetup's id, name and importance, then sets its
 * description, alerts and display on that object; none of it reaches the system until the caller
 * passes the channel to createNotificationChannel.
 */
package factory

import android.app.Notification
import android.app.NotificationChannel
import android.provider.Settings

import setup.ChannelSetup

object ChannelFactory {
    /**
     * Reads the name and importance as they are at call time, so ChannelSetup.prepare must run
     * first.
     */
    fun create(): NotificationChannel =
        NotificationChannel(ChannelSetup.CHANNEL_ID, ChannelSetup.channelName, ChannelSetup.importance)

    fun applyBaseSettings(channel: NotificationChannel) {
        channel.description = "Chat messages and announcements"
    }

    fun applyAlertSettings(channel: NotificationChannel) {
        channel.enableVibration(true)
        channel.enableLights(true)
        channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, Notification.AUDIO_ATTRIBUTES_DEFAULT)
    }

    fun applyDisplaySettings(channel: NotificationChannel) {
        channel.setShowBadge(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
    }
}
