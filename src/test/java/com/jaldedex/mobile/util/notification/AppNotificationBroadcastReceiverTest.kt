/*
 * Tests the receiver that posts pinned-task notifications. pin sends it an explicit ACTION_PINTASK
 * broadcast, runs the main looper, and reads back what was posted under the requested id. send
 * fires a notification's PendingIntent the way the system does on a tap or a swipe. The tests
 * check that a dismissed pin is posted again under a new id. Complete Task cancels the
 * notification and enqueues work, tagged with the notification id, that marks the task done on the
 * stub server. Without a node id, Unpin and Complete only cancel.
 */
package com.jaldedex.mobile.util.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import android.app.PendingIntent
import androidx.work.WorkManager
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.completedTasks
import com.jaldedex.mobile.deliverOnlyTo
import com.jaldedex.stubapi.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppNotificationBroadcastReceiverTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadowed NotificationManager keeps the posted notifications, so tests can look them up
     * by id or list the active ones.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Only the test that logs in sets this, so tearDown stops a server only when one was started.
     */
    private var server: ApiServer? = null

    @Before
    fun setUp() {
        TestHost.initWorkManager(app)
        deliverOnlyTo(app, AppNotificationBroadcastReceiver::class.java)
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /** Pins a task by the ACTION_PINTASK broadcast to the receiver; returns the notification posted under id. */
    private fun pin(id: Int, nodeId: String?): Notification {
        app.sendBroadcast(Intent(app, AppNotificationBroadcastReceiver::class.java)
            .setAction("com.jaldedex.mobile.action.ACTION_PINTASK")
            .putExtra("projectId", "doc-roadmap").putExtra("nodeId", nodeId)
            .putExtra("title", "Draft the Q3 goals").putExtra("body", "Roadmap")
            .putExtra("nextNotifyId", id))
        // The broadcast is handled on the main looper, and idling it runs the receiver before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle()
        return notifications.getNotification(id)
    }

    /** Sends the PendingIntent as the system does on a tap or a swipe and delivers it. */
    private fun send(intent: PendingIntent) {
        intent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single fails the test if no action, or more than one, carries the title.
     */
    private fun Notification.action(title: String) = actions.single { it.title == title }.actionIntent

    @Test
    fun pinnedTaskComesBackWhenDismissedAndCompletesThroughTheWorker() {
        server = TestHost.login(app)
        val first = pin(7, "n-1")
        assertEquals("Draft the Q3 goals", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Complete Task", "Unpin"), first.actions.map { it.title.toString() })

        // The delete intent is what a swipe sends, and the receiver answers it by posting the same
        // task again under a different id.
        send(first.deleteIntent)
        val again = notifications.activeNotifications.single()
        assertTrue(again.id != 7)
        assertEquals("Draft the Q3 goals", again.notification.extras.getString(Notification.EXTRA_TITLE))

        send(again.notification.action("Complete Task"))
        assertTrue(notifications.activeNotifications.isEmpty())
        // The lambda queries again on each poll, and the tag is the id of the re-posted
        // notification, not the original 7.
        val work = { WorkManager.getInstance(app).getWorkInfosByTag(again.id.toString()).get().singleOrNull() }
        assertTrue(TestHost.pumpUntil { work()?.state == WorkInfo.State.SUCCEEDED })
        // The stub server records the completed task as the quoted string projectId:nodeId.
        assertTrue(completedTasks(server!!).contains("\"doc-roadmap:n-1\""))
    }

    @Test
    fun unpinAndCompleteWithoutANodeIdOnlyCancel() {
        // No login here, so the test expects no request to be needed. Unpin just removes the
        // notification.
        send(pin(7, "n-1").action("Unpin"))
        assertNull(notifications.getNotification(7))

        send(pin(8, null).action("Complete Task"))
        assertNull(notifications.getNotification(8))
        // With a null node id, Complete Task cancels the notification and enqueues no work under
        // its id.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("8").get().isEmpty())
    }
}
