/*
 * Reads the typed text from the RemoteInput results and the conversation extras from the intent,
 * sends them as one map with onInlineReply on the notifications method channel, then cancels that
 * chat's notification.
 */
package org.galterix.gem

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import channel.MethodChannel

/**
 * Hands a reply typed in a chat notification to the UI side, which sends it, and cancels that
 * conversation's notification.
 */
class InlineReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("key_text_reply")?.toString()
        // A missing or blank reply returns before anything is sent or cancelled, so the
        // notification stays up.
        if (text.isNullOrBlank()) return
        val conversationId = intent.getStringExtra("extra_conversation_id") ?: return

        val reply = mapOf(
            "conversationId" to conversationId,
            "otherUserId" to (intent.getStringExtra("extra_other_user_id") ?: ""),
            "isGroup" to intent.getBooleanExtra("extra_is_group", false),
            "text" to text
        )
        MethodChannel("org.galterix.gem/notifications").invokeMethod("onInlineReply", reply, null)
        // The id is stableHashCode of the conversation id, the same id the chat notification is
        // posted under.
        NotificationManagerCompat.from(context).cancel(GalterixMessagingService.stableHashCode(conversationId))
    }
}
