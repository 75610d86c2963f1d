/*
 * Hosts the main screen and forwards notification taps over a method channel named for
 * notifications. On a new intent it rebuilds the notification data from the intent's extras, sends
 * it as onNotificationTap, then strips those extras.
 */
package org.galterix.gem

import activity.BaseActivity

import android.content.Intent
import android.os.Bundle

import java.net.URLDecoder

import channel.MethodChannel

class MainActivity : BaseActivity() {
    private val notificationsChannel = "org.galterix.gem/notifications"
    private val apkInstallerChannel = "org.galterix.gem/apk_installer"
    private var methodChannel: MethodChannel? = null

    companion object {
        /**
         * Collects notification data from the serialized "fcmNotificationData" extra and from the
         * "type", "conversationId" and "senderId" extras.
         */
        fun parseNotificationExtras(intent: Intent): LinkedHashMap<String, String> {
            val serialized = intent.getStringExtra("fcmNotificationData") ?: ""
            val type = intent.getStringExtra("type") ?: ""
            val conversationId = intent.getStringExtra("conversationId") ?: ""
            val senderId = intent.getStringExtra("senderId") ?: ""

            val data = LinkedHashMap<String, String>()
            if (serialized.isNotEmpty()) {
                serialized.split("&").forEach { item ->
                    val parts = item.split("=", limit = 2)
                    // Items without an = are skipped; the split limit keeps any later = inside the
                    // value, and only values are URL-decoded.
                    if (parts.size == 2) {
                        val key = parts[0]
                        val value = URLDecoder.decode(parts[1], "UTF-8")
                        data[key] = value
                    }
                }
            }
            // The separate extras are applied last and overwrite same-named keys from the
            // serialized string; serialized type=news plus extra type chat_message yields
            // chat_message.
            if (type.isNotEmpty()) data["type"] = type
            if (conversationId.isNotEmpty()) data["conversationId"] = conversationId
            if (senderId.isNotEmpty()) data["senderId"] = senderId
            return data
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A debug token string resource, if the build defines one, is copied into preferences
        // before super.onCreate runs.
        val resId = resources.getIdentifier("firebase_app_check_debug_token", "string", packageName)
        val debugToken = if (resId != 0) resources.getString(resId) else null
        if (debugToken != null) {
            val sharedPref = getSharedPreferences("com.google.firebase.appcheck.debug.token", MODE_PRIVATE)
            sharedPref.edit().putString("com.google.firebase.appcheck.debug.token", debugToken).apply()
        }
        super.onCreate(savedInstanceState)
        methodChannel = MethodChannel(notificationsChannel)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the one that started
        // the activity.
        setIntent(intent)
        
        val notificationData = parseNotificationExtras(intent)
        if (notificationData.isEmpty()) return

        // Nothing is sent while the method channel is null; the extras are removed afterwards so a
        // later read of this intent finds no tap data to replay.
        methodChannel?.invokeMethod("onNotificationTap", notificationData, null)

        // Clear the notification extras from the intent
        intent.removeExtra("fcmNotificationData")
        intent.removeExtra("type")
        intent.removeExtra("conversationId")
        intent.removeExtra("senderId")
    }
}
