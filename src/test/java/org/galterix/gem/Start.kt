// The start: runs the app in Robolectric, doing Android's and the push service's part, one step of a
// steps file at a time (`mvn test -Dtest=Start -Dsteps=FILE`). The tests share Host, that part.
package org.galterix.gem

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification

import channel.MethodChannel
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays Android's and the push service's part for the tests. launch runs before each test. step
 * drives one action and records in lastPosted and lastChat what later tap and reply steps act on.
 */
abstract class Host {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val manager: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
    /** The calls that the UI side got: method and arguments. */
    val calls = mutableListOf<Pair<String, Any?>>()
    /**
     * Set in launch; reading either one before that throws.
     */
    lateinit var activity: ActivityController<MainActivity>
    lateinit var service: GalterixMessagingService
    var lastPosted: StatusBarNotification? = null
    var lastChat: StatusBarNotification? = null

    @Before
    fun launch() {
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup()
        // Tests start in the background, where pushes are expected to post.
        setForeground(false)
        // Registered before any step, so every UI call lands in calls; the stub looks the handler
        // up by name on each call.
        MethodChannel.handlers["org.galterix.gem/notifications"] = { method, arguments ->
            println("  UI side got $method $arguments")
            calls.add(method to arguments)
        }
        service = Robolectric.setupService(GalterixMessagingService::class.java)
    }

    /** Android's part: the process is in the foreground while the user is in the app. */
    fun setForeground(foreground: Boolean) {
        // Replaces the process list with this app's process alone; cached importance stands for
        // the background.
        val process = RunningAppProcessInfo(app.packageName, Process.myPid(), null)
        process.importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /** Runs one step: a data message as JSON, `tap` or `reply TEXT`; returns the notifications it posted. */
    fun step(line: String): List<StatusBarNotification> {
        // The snapshot holds Notification objects, not ids. A chat that replaces an earlier one
        // under the same id is a new object, so the identity check below still counts it as
        // posted.
        val before = manager.activeNotifications.map { it.notification }
        if (line == "tap") {
            val tapped = lastPosted ?: error("no notification to tap")
            activity.newIntent(shadowOf(tapped.notification.contentIntent).savedIntent)
            // Stands in for the system, which cancels an auto-cancel notification when it is
            // tapped; an ongoing required update stays.
            if (tapped.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(tapped.tag, tapped.id)
        } else if (line.startsWith("reply ")) {
            // The reply goes through the last posted notification that has a RemoteInput action.
            val action = lastChat?.notification?.actions?.first { it.remoteInputs != null } ?: error("no chat notification")
            // For example, `reply See you` puts See you under the input's result key, while `reply
            // ` puts only spaces there.
            val typed = Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, line.removePrefix("reply ")) }
            val fillIn = Intent()
            RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, typed)
            // Sending the action's PendingIntent with the fill-in intent merges the results in, as
            // the system does when the user sends a reply.
            action.actionIntent.send(app, 0, fillIn)
        } else {
            val json = JSONObject(line)
            // JSONObject.getString turns every value into text, so the service gets only string
            // values, as in a real data message.
            service.onMessageReceived(RemoteMessage(Bundle().apply { json.keys().forEach { putString(it, json.getString(it)) } }))
        }
        // Idling the main looper runs broadcasts and posted work before the new notifications are
        // collected.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = manager.activeNotifications.filter { n -> before.none { it === n.notification } }
        posted.lastOrNull()?.let { lastPosted = it }
        // lastChat moves only when a posted notification carries a reply input, so a later news
        // push does not change the reply target.
        posted.lastOrNull { n -> n.notification.actions.orEmpty().any { it.remoteInputs != null } }?.let { lastChat = it }
        return posted
    }
}

@RunWith(RobolectricTestRunner::class)
class Start : Host() {
    @Test
    fun start() {
        // Reads the steps file named by the steps system property and skips blank lines.
        File(System.getProperty("steps")).forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            println("> $line")
            val before = manager.activeNotifications.map { it.id }
            val postedNow = step(line)
            // A notification counts as gone by id, so one replaced under the same id is not
            // reported as gone.
            before.minus(manager.activeNotifications.map { it.id }.toSet()).forEach { println("  gone id=$it") }
            for (posted in postedNow) {
                val notification = posted.notification
                val extras = notification.extras
                println("  posted id=${posted.id} channel=${notification.channelId}" +
                    " title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    " lines=${extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.toList()}" +
                    " summary=${extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)}" +
                    " actions=${notification.actions.orEmpty().map { it.title }}" +
                    " largeIcon=${notification.getLargeIcon()?.bitmap?.let { "${it.width}x${it.height}" }}")
            }
        }
    }
}
