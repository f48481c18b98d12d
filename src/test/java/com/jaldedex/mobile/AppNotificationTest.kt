/*
 * Robolectric tests of how a push becomes a notification and how its Complete Task action reaches
 * the stub API. receive builds the push bundle and hands it to react-native-notifications, which
 * asks the Application for the notification. The tests then read id 100 from the shadow
 * NotificationManager. Action tests first log in against the stub server and restrict delivery
 * with deliverOnlyTo. They then fire the action through sendAndFinish and check both the
 * notification and the server's completed tasks.
 */
package com.jaldedex.mobile

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.stubapi.ApiServer
import com.wix.reactnativenotifications.core.notification.PushNotification
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric hands an explicit broadcast to every manifest receiver whose filter takes its action
 * as well, and both notification receivers take COMPLETETASK; Android hands it to the named one
 * only. This unregisters the other, so a PendingIntent reaches the receiver it names alone.
 */
internal fun deliverOnlyTo(app: Application, receiver: Class<out BroadcastReceiver>) {
    // Receivers outside the app's packages stay registered, and so does the named class. Every
    // other app receiver is removed from this Application.
    shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        .filter { it.javaClass.name.startsWith("com.jaldedex.") && it.javaClass != receiver }
        .forEach { app.unregisterReceiver(it) }
}

/** Sends the PendingIntent as the system does on a tap and waits for the request thread ActionReceiver starts. */
private fun sendAndFinish(intent: PendingIntent) {
    // Snapshotting live threads before the send means only threads started by the delivered
    // broadcast are joined. Only default-named ones are joined, each for at most ten seconds.
    val before = Thread.getAllStackTraces().keys
    intent.send()
    shadowOf(Looper.getMainLooper()).idle()
    (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
}

/** The ids ("project:node") of the tasks the stub API reports completed, as its raw answer. */
internal fun completedTasks(server: ApiServer): String {
    // Posts straight to the stub's /graphql endpoint with a session cookie. The body is returned
    // unparsed, so callers search it for a quoted id.
    val conn = URL(server.url + "/graphql").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Cookie", "session=test")
    conn.outputStream.use { it.write("""{"query":"{ tasks(filterby: {completed: true}) { edges { node { id } } } }"}""".toByteArray()) }
    return conn.inputStream.use { it.readBytes().decodeToString() }
}

@RunWith(RobolectricTestRunner::class)
class AppNotificationTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private var server: ApiServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    /** A push arriving through react-native-notifications, which asks the Application for its notification. */
    private fun receive(category: String, nodeIDs: String): Notification {
        val push = Bundle().apply {
            putString("title", "Task due")
            putString("body", "Draft the Q3 goals is due today")
            putString("subtitle", "Roadmap")
            putString("category", category)
            putString("id", "doc-roadmap")
            putString("nodeIDs", nodeIDs)
        }
        // onReceived builds and posts the notification, which these tests expect under id 100.
        PushNotification.get(app, push).onReceived()
        return shadowOf(manager).getNotification(100)
    }

    @Test
    fun dueDatePushIsShownAndItsCompleteTaskActionCompletesTheTask() {
        server = TestHost.login(app)
        deliverOnlyTo(app, ActionReceiver::class.java)
        // The category lists several comma-separated values, and task_due_date being one of them
        // is enough for the action.
        val n = receive("reminder,task_due_date", """["n-1"]""")

        assertEquals("Draft the Q3 goals is due today", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(R.drawable.ic_stat_default, n.smallIcon.resId)
        assertEquals(app.getColor(R.color.reddishPink), n.color)
        assertEquals("Roadmap", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals("general_notification", n.channelId)
        assertEquals(Uri.parse("android.resource://${app.packageName}/${R.raw.notification_sound}"),
            manager.getNotificationChannel("general_notification").sound)
        assertEquals("Complete Task", n.actions.single().title)

        sendAndFinish(n.actions.single().actionIntent)
        assertNull(shadowOf(manager).getNotification(100))
        // The completed id joins the push id and its one node id with a colon: doc-roadmap and n-1
        // give doc-roadmap:n-1.
        assertTrue(completedTasks(server!!).contains("\"doc-roadmap:n-1\""))
    }

    @Test
    fun onlyADueDatePushWithOneWellFormedNodeIdGetsTheAction() {
        // Each pair breaks one rule: an unterminated JSON array, two node ids, or a category
        // without task_due_date. Each still shows the subtitle but gets no action.
        for ((category, nodeIDs) in listOf("task_due_date" to """["n-1"""", "task_due_date" to """["n-1","n-2"]""", "mention" to """["n-1"]""")) {
            val n = receive(category, nodeIDs)
            assertEquals(category + nodeIDs, "Roadmap", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
            assertTrue(category + nodeIDs, n.actions.isNullOrEmpty())
        }
    }

    @Test
    fun aFailedCompletionRequestKeepsTheNotification() {
        // Logging in and then stopping the server keeps the session, but nothing answers when the
        // action fires.
        TestHost.login(app).stop()
        deliverOnlyTo(app, ActionReceiver::class.java)
        val n = receive("task_due_date", """["n-1"]""")

        sendAndFinish(n.actions.single().actionIntent)
        // A failed completion leaves the notification posted, while the successful one in the
        // first test removes it.
        assertNotNull(shadowOf(manager).getNotification(100))
    }
}
