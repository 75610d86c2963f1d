/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications while
 * the app is neither foreground nor visible. Messages of type app_update go to UpdateNotifier at
 * most once per build number, tracked through BuildPrefs. Chat and group chat messages keep a
 * rolling history of up to six lines per conversation in SharedPreferences. They post one
 * inbox-style notification per conversation with a tap intent and an inline reply action handled
 * by InlineReplyReceiver. Other types post a plain notification whose tap intent carries all
 * message data as one encoded string, which MainActivity.parseNotificationExtras decodes.
 */
package org.galterix.gem

import lookup.ChannelLookup
import setup.ChannelSetup
import updates.UpdateNotifier
import prefs.BuildPrefs
import factory.ChannelFactory

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray

class GalterixMessagingService : FirebaseMessagingService() {

    /**
     * Finds this app's own process among the running processes and returns true only if its
     * importance is foreground or visible; a null or empty list, or no matching process, counts as
     * background.
     */
    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = activityManager.runningAppProcesses ?: return false
        if (runningProcesses.isEmpty()) return false
        for (process in runningProcesses) {
            if (process.processName == packageName) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                       process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only the data payload is read; a message with empty data or no type key is dropped, and both
     * the update and the notification branches return early while the app is foreground or
     * visible.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data.isNotEmpty()) {
            val type = data["type"] ?: return
            
            if (type == "app_update") {
                if (isAppInForeground()) return
                
                // A missing, non-numeric, zero or negative build number ends handling, so only
                // positive build numbers reach the notifier.
                val buildNumber = data["buildNumber"]?.toIntOrNull() ?: return
                if (buildNumber <= 0) return
                
                // The stored build number is compared with the incoming one so each build is
                // announced once; for example, a repeated message with buildNumber 42 after 42 was
                // saved shows nothing.
                val lastShown = BuildPrefs.read(this, "app_update_notif_build")
                if (lastShown != buildNumber) {
                    val title = data["title"]?.trim() ?: "Update available"
                    val body = data["body"]?.trim() ?: "A new version of Galterix is ready."
                    val versionName = data["versionName"] ?: ""
                    val required = data["required"] == "true"
                    
                    UpdateNotifier.show(this, buildNumber, versionName, title, body, required)
                    // The build number is saved only after show returns, so if show throws, the
                    // build is not marked as shown and a later message can try again.
                    BuildPrefs.save(this, buildNumber)
                }
            } else {
                // Handle normal native notifications
                val body = data["body"]?.trim() ?: ""
                // Non-update messages without body text are ignored before any channel or
                // notification work.
                if (body.isEmpty()) return
                if (isAppInForeground()) return

                // Notification channels exist only from API 26; on older versions this block is
                // skipped and NotificationCompat ignores the channel id passed to the builders.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = ChannelLookup.find(notificationManager)
                    // A channel is created only when the lookup finds none, so later messages
                    // reuse it; the factory steps configure the same instance before it is
                    // registered.
                    if (channel == null) {
                        ChannelSetup.prepare()
                        val newChannel = ChannelFactory.create()
                        ChannelFactory.applyBaseSettings(newChannel)
                        ChannelFactory.applyAlertSettings(newChannel)
                        ChannelFactory.applyDisplaySettings(newChannel)
                        notificationManager.createNotificationChannel(newChannel)
                    }
                }

                if (type == "chat_message" || type == "group_chat_message") {
                    // Chat messages without a conversationId are dropped, since that id keys the
                    // stored history, both pending intents and the notification id.
                    val conversationId = data["conversationId"] ?: return
                    val isGroup = type == "group_chat_message"
                    val fullTitle = data["title"]?.trim() ?: "New message"
                    val senderId = data["senderId"] ?: ""
                    val groupName = data["groupName"]?.trim() ?: "Group Chat"
                    val senderAvatarUrl = data["senderAvatarUrl"]

                    // Parse the sender's name from the part of the title before " in ".
                    var senderName = fullTitle
                    // Example: title "Alice in Team" gives idx 5 and sender "Alice"; a title with
                    // no " in ", or one that starts with it (idx 0), stays whole.
                    val idx = senderName.indexOf(" in ")
                    if (idx > 0) {
                        senderName = senderName.substring(0, idx).trim()
                    }

                    // Group notifications are titled with the group name and prefix the line with
                    // the sender, e.g. "Alice: hi"; direct ones use the sender as title and the
                    // bare body.
                    val title = if (isGroup) groupName else senderName
                    val bodyText = if (isGroup) "$senderName: $body" else body

                    // Keep only the last 6 messages of the conversation in SharedPreferences.
                    val sp = getSharedPreferences("galterix_native_notifications", Context.MODE_PRIVATE)
                    val messagesKey = "messages_$conversationId"
                    // History that is missing or not valid JSON is treated as empty, and blank
                    // entries are discarded while copying.
                    val existingStr = sp.getString(messagesKey, "[]") ?: "[]"
                    val arr = try {
                        JSONArray(existingStr)
                    } catch (e: Exception) {
                        JSONArray()
                    }
                    val messagesList = mutableListOf<String>()
                    for (i in 0 until arr.length()) {
                        val m = arr.optString(i).trim()
                        if (m.isNotEmpty()) {
                            messagesList.add(m)
                        }
                    }
                    messagesList.add(bodyText)
                    // Example: five stored lines plus the new one keeps all six; six stored plus
                    // one drops the oldest, so neither the saved array nor the inbox ever holds
                    // more than six lines.
                    val slice = messagesList.takeLast(6)
                    val newArr = JSONArray()
                    slice.forEach { newArr.put(it) }
                    // apply writes asynchronously; the in-memory slice, not the stored copy, feeds
                    // the inbox lines below.
                    sp.edit().putString(messagesKey, newArr.toString()).apply()

                    // Create default open intent
                    val defaultIntent = packageManager.getLaunchIntentForPackage(packageName)
                    // When the package has a launch intent, it is reused as a chat deep link
                    // carrying conversation and sender both in the URI and as extras; without one
                    // the notification gets no tap action.
                    val defaultPendingIntent = if (defaultIntent != null) {
                        defaultIntent.action = Intent.ACTION_VIEW
                        defaultIntent.data = Uri.parse("galterix://chat?conversationId=$conversationId&otherUserId=$senderId")
                        defaultIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        defaultIntent.putExtra("conversationId", conversationId)
                        defaultIntent.putExtra("senderId", senderId)
                        defaultIntent.putExtra("type", type)
                        // The request code comes from the conversation id, so with
                        // FLAG_UPDATE_CURRENT each conversation has one pending intent whose
                        // extras each new message refreshes.
                        PendingIntent.getActivity(this, stableHashCode(conversationId), defaultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    } else null

                    // Create direct reply intent
                    val remoteInput = RemoteInput.Builder("key_text_reply")
                        .setLabel("Reply")
                        .build()

                    val replyIntent = Intent(this, InlineReplyReceiver::class.java).apply {
                        action = "org.galterix.gem.ACTION_INLINE_REPLY"
                        putExtra("extra_conversation_id", conversationId)
                        putExtra("extra_other_user_id", senderId)
                        putExtra("extra_is_group", isGroup)
                    }
                    // FLAG_MUTABLE lets the system add the typed reply under key_text_reply to
                    // this broadcast; sharing the activity intent's request code does not clash
                    // because activity and broadcast pending intents are kept apart.
                    val replyPendingIntent = PendingIntent.getBroadcast(this, stableHashCode(conversationId), replyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

                    val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Reply", replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .setAllowGeneratedReplies(true)
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                        .build()

                    // Create InboxStyle
                    val inboxStyle = NotificationCompat.InboxStyle()
                    slice.forEach { msg ->
                        inboxStyle.addLine(msg)
                    }
                    // Only group notifications get summary text, and it shows the latest sender.
                    inboxStyle.setSummaryText(if (isGroup) senderName else null)

                    // Build notification
                    val bitmap = downloadBitmap(senderAvatarUrl)
                    // setOnlyAlertOnce(false) makes each update of a conversation's notification
                    // sound and alert again.
                    val builder = NotificationCompat.Builder(this, "high_importance_messages")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(0xFF1565C0.toInt())
                        .setContentTitle(title)
                        .setContentText(bodyText)
                        .setStyle(inboxStyle)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(false)
                        .setGroup("chat_group")
                        .addAction(replyAction)

                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap)
                    }
                    if (defaultPendingIntent != null) {
                        builder.setContentIntent(defaultPendingIntent)
                    }

                    try {
                        val nm = NotificationManagerCompat.from(this)
                        // Using the conversation hash as notification id replaces that
                        // conversation's previous notification rather than adding another; a
                        // SecurityException when posting is not permitted is swallowed, so nothing
                        // shows, though the history above is already saved.
                        nm.notify(null, stableHashCode(conversationId), builder.build())
                    } catch (e: SecurityException) {
                        // Notification permission not granted
                    }
                } else {
                    // Standard notification posting
                    val title = data["title"]?.trim() ?: "Notification"
                    val bitmap = downloadBitmap(data["senderAvatarUrl"])

                    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
                    val pendingIntent = if (launchIntent != null) {
                        // Values are URL-encoded and joined as key=value pairs with &, e.g.
                        // type=news and q=a&b become type=news&q=a%26b, which
                        // MainActivity.parseNotificationExtras splits and decodes.
                        launchIntent.apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            // Serialize all data entries into a single string extra
                            val serialized = data.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
                            putExtra("fcmNotificationData", serialized)
                            putExtra("type", type)
                        }
                        // The title's hash serves as request code and, below, as notification id,
                        // so two messages with the same title replace each other and share one
                        // refreshed pending intent.
                        PendingIntent.getActivity(this, title.hashCode(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    } else null

                    val builder = NotificationCompat.Builder(this, "high_importance_messages")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(0xFF1565C0.toInt())
                        .setContentTitle(title)
                        .setContentText(body)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)

                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap)
                    }
                    if (pendingIntent != null) {
                        builder.setContentIntent(pendingIntent)
                    }

                    try {
                        val nm = NotificationManagerCompat.from(this)
                        nm.notify(null, title.hashCode(), builder.build())
                    } catch (e: SecurityException) {
                        // Notification permission not granted
                    }
                }
            }
        }
    }

    override fun onNewToken(token: String) {
    }

    companion object {
        /**
         * Maps a string to a non-negative Int below 2,000,000,000. The hash is widened to Long
         * first so negating Int.MIN_VALUE cannot overflow: -2147483648 becomes 2147483648, and the
         * modulo gives 147483648; a hash of -5 gives 5.
         */
        fun stableHashCode(s: String): Int {
            val hash = s.hashCode().toLong()
            // Absolute value, kept below 2,000,000,000
            return ((if (hash < 0L) -hash else hash) % 2000000000L).toInt()
        }

        /**
         * Returns a circular avatar or null: a null or empty URL, connection or read failures, 3 s
         * timeouts and undecodable data all end as null, so callers post without a large icon.
         */
        private fun downloadBitmap(urlStr: String?): Bitmap? {
            if (urlStr.isNullOrEmpty()) return null
            return try {
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.connect()
                val inputStream = connection.inputStream
                // The stream and connection are closed whether decoding succeeds or throws; a null
                // from decodeStream passes through toCircleBitmap as null.
                val bitmap = try { BitmapFactory.decodeStream(inputStream) } finally { inputStream.close(); connection.disconnect() }
                toCircleBitmap(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Draws an opaque circle on a transparent canvas of the same size, then draws the source
         * with SRC_IN so only pixels inside the circle remain. The radius is half the width; a
         * 100x60 image gets center (50, 30) and radius 50, so the image edge cuts off the circle's
         * top and bottom.
         */
        private fun toCircleBitmap(bitmap: Bitmap?): Bitmap? {
            if (bitmap == null) return null
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)

            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = 0xFF424242.toInt()
            canvas.drawCircle((bitmap.width / 2).toFloat(), (bitmap.height / 2).toFloat(),
                    (bitmap.width / 2).toFloat(), paint)

            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)
            return output
        }
    }
}
