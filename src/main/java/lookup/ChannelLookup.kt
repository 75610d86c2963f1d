/*
 * Asks the notification manager for the channel under ChannelSetup.CHANNEL_ID, so callers can tell
 * whether it must be made.
 */
package lookup

import android.app.NotificationChannel
import android.app.NotificationManager

import setup.ChannelSetup

object ChannelLookup {
    /** Returns the existing messages channel, or null when it has not been made yet. */
    fun find(notificationManager: NotificationManager): NotificationChannel? =
        notificationManager.getNotificationChannel(ChannelSetup.CHANNEL_ID)
}
