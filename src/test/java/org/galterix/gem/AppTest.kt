/*
 * Runs the app's push, tap and reply handling through Host.step, then checks the notifications
 * posted and the calls the UI side gets. Each test starts from Host's fresh launch, in the
 * background, with no calls recorded.
 */
package org.galterix.gem

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.service.notification.StatusBarNotification

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : Host() {
    /**
     * more is raw JSON text spliced in before the closing brace, so it must begin with a comma, as
     * in the avatar test.
     */
    private fun chat(body: String, type: String = "chat_message", conversation: String = "c1", more: String = "") =
        """{"type":"$type","conversationId":"$conversation","title":"Ann in Team","body":"$body","senderId":"u7","groupName":"Team"$more}"""

    private fun update(build: String, more: String = "") = """{"type":"app_update","buildNumber":"$build"$more}"""

    private fun text(posted: StatusBarNotification, key: String) = posted.notification.extras.getCharSequence(key)?.toString()

    private fun lines(posted: StatusBarNotification) =
        posted.notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }

    private fun tapIntent(posted: StatusBarNotification) = shadowOf(posted.notification.contentIntent).savedIntent

    @Test
    fun chatNotification() {
        // Both messages go to c1: the second replaces the first under the same id, so one
        // notification remains and its lines hold both texts.
        step(chat("one"))
        val posted = step(chat("two")).single()
        assertEquals(1, manager.activeNotifications.size)
        assertEquals(GalterixMessagingService.stableHashCode("c1"), posted.id)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(posted.notification.channelId).importance)
        assertEquals("Ann", text(posted, Notification.EXTRA_TITLE))
        assertEquals(listOf("one", "two"), lines(posted))
        assertEquals("Reply", posted.notification.actions.single().title)
        // Tapping opens a galterix chat URI that names the conversation and gives the sender as
        // otherUserId.
        assertEquals("galterix://chat?conversationId=c1&otherUserId=u7", tapIntent(posted).dataString)
    }

    @Test
    fun chatKeepsSixLinesAndGroupChatNamesTheSender() {
        (1..7).forEach { step(chat("m$it")) }
        // Seven messages leave six lines: m1 drops out, and m2 to m7 remain.
        assertEquals((2..7).map { "m$it" }, lines(lastPosted!!))
        // A group chat takes the group name as its title, prefixes each line with the sender and
        // shows the sender as the summary.
        val group = step(chat("hi", "group_chat_message", "g1")).single()
        assertEquals("Team", text(group, Notification.EXTRA_TITLE))
        assertEquals(listOf("Ann: hi"), lines(group))
        assertEquals("Ann", text(group, Notification.EXTRA_SUMMARY_TEXT))
    }

    @Test
    fun generalNotification() {
        val posted = step("""{"type":"news","title":"Sale","body":"Half off"}""").single()
        assertEquals("Sale", text(posted, Notification.EXTRA_TITLE))
        assertEquals("Half off", text(posted, Notification.EXTRA_TEXT))
        assertEquals("news", tapIntent(posted).getStringExtra("type"))
        assertTrue(tapIntent(posted).getStringExtra("fcmNotificationData")!!.contains("body=Half"))
    }

    @Test
    fun senderAvatarIsTheLargeIcon() {
        // A local HttpServer serves a 30 by 30 PNG; port 0 lets the system pick a free port, which
        // is read back from server.address.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        try {
            val posted = step(chat("hi", more = ""","senderAvatarUrl":"http://127.0.0.1:${server.address.port}/a.png"""")).single()
            assertEquals(30, posted.notification.getLargeIcon().bitmap.width)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun harmlessMistakesPostNothing() {
        // The test first makes a channel under the app's id, with another name and low importance;
        // the last assertion shows that channel survives.
        manager.createNotificationChannel(NotificationChannel("high_importance_messages", "Mine", NotificationManager.IMPORTANCE_LOW))
        // A blank body posts nothing, and neither does a chat push without a conversationId.
        assertTrue(step("""{"type":"news","title":"T","body":"  "}""").isEmpty())
        assertTrue(step("""{"type":"chat_message","title":"T","body":"hi"}""").isEmpty())
        setForeground(true)
        // While the app is in the foreground a chat push posts nothing; back in the background,
        // the same push posts one notification.
        assertTrue(step(chat("hi")).isEmpty())
        setForeground(false)
        assertEquals(1, step(chat("hi")).size)
        assertEquals("Mine", manager.getNotificationChannel("high_importance_messages").name)
    }

    @Test
    fun appUpdateNotice() {
        // required arrives as the string true and makes the notice ongoing; versionName becomes
        // the subtext.
        val posted = step(update("41", ""","versionName":"2.1","required":"true"""")).single()
        assertEquals("Update available", text(posted, Notification.EXTRA_TITLE))
        assertEquals("A new version of Galterix is ready.", text(posted, Notification.EXTRA_TEXT))
        assertEquals("2.1", text(posted, Notification.EXTRA_SUB_TEXT))
        assertNotNull(manager.getNotificationChannel(posted.notification.channelId))
        assertTrue(posted.notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("app_update", tapIntent(posted).getStringExtra("type"))
        // The same build again posts nothing, while a higher build posts a new notice.
        assertTrue(step(update("41")).isEmpty())
        assertEquals(1, step(update("42")).size)
    }

    @Test
    fun badOrForegroundUpdatePushesPostAndSaveNothing() {
        // A missing, non-numeric, zero or negative build number posts nothing.
        for (bad in listOf("""{"type":"app_update"}""", update("abc"), update("0"), update("-3"))) {
            assertTrue(step(bad).isEmpty())
        }
        setForeground(true)
        assertTrue(step(update("41")).isEmpty())
        setForeground(false)
        // Build 41 still posts here, so neither the bad pushes nor the foreground one saved a
        // build.
        assertEquals(1, step(update("41")).size)
    }

    @Test
    fun notificationTapReachesTheUiSide() {
        // Values with & and + check that the tap hands the data over unchanged.
        step("""{"type":"news","title":"Tom & Jerry","body":"50% off & more","code":"a+b"}""")
        step("tap")
        val sent = mapOf("type" to "news", "title" to "Tom & Jerry", "body" to "50% off & more", "code" to "a+b")
        assertEquals("onNotificationTap" to sent, calls.single())
        step(chat("hi"))
        step("tap")
        // A chat tap forwards only type, conversationId and senderId, not the title or the body.
        assertEquals(mapOf("type" to "chat_message", "conversationId" to "c1", "senderId" to "u7"), calls.last().second)
    }

    @Test
    fun tapExtrasAreForwardedOnceAndOthersNotAtAll() {
        activity.newIntent(Intent().putExtra("other", "x"))
        assertTrue(calls.isEmpty())
        val tap = Intent().putExtra("type", "news").putExtra("senderId", "u7")
        activity.newIntent(tap)
        assertEquals(1, calls.size)
        // After forwarding, the tap extras are gone from the activity's intent, so they are not
        // forwarded a second time.
        assertFalse(activity.get().intent.hasExtra("type") || activity.get().intent.hasExtra("senderId"))
    }

    @Test
    fun inlineReply() {
        step(chat("hi"))
        // A reply of only spaces sends nothing and leaves the notification up.
        step("reply   ")
        assertTrue(calls.isEmpty())
        assertEquals(1, manager.activeNotifications.size)
        step("reply See you")
        // The text reaches the UI side without the reply prefix, and the chat notification is then
        // cancelled.
        assertEquals("onInlineReply" to mapOf("conversationId" to "c1", "otherUserId" to "u7", "isGroup" to false, "text" to "See you"), calls.single())
        assertTrue(manager.activeNotifications.isEmpty())
        step(chat("hi", "group_chat_message", "g1"))
        step("reply ok")
        // A reply to a group chat carries isGroup true.
        assertEquals(true, (calls.last().second as Map<*, *>)["isGroup"])
    }

    @Test
    fun appStartStoresNoDebugTokenWhenNoneShips() {
        assertNull(app.getSharedPreferences("com.google.firebase.appcheck.debug.token", 0).getString("com.google.firebase.appcheck.debug.token", null))
    }
}
