/*
 * Holds the channel id, plus a name and importance that keep their defaults until prepare sets
 * them; ChannelFactory.create reads both, so prepare comes first.
 */
package setup

import android.app.NotificationManager

/**
 * Settles the values that the notification channel is looked up and made with.
 */
object ChannelSetup {
    const val CHANNEL_ID = "high_importance_messages"
    var channelName = ""
        private set
    var importance = NotificationManager.IMPORTANCE_DEFAULT
        private set

    /** Runs just before a missing channel is made. */
    fun prepare() {
        channelName = "Messages"
        importance = NotificationManager.IMPORTANCE_HIGH
    }
}
