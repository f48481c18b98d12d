/*
 * Handles three broadcast actions that manage a task notification which stays pinned.
 * ACTION_PINTASK posts the notification under nextNotifyId with Complete and Unpin buttons. Its
 * delete intent sends ACTION_PINTASK back to this receiver, so clearing the notification re-posts
 * it under a fresh random id and cancels the old one. COMPLETETASK enqueues CompleteTaskWorker for
 * the task and removes the notification, while ACTION_UNPINTASK only removes it. The action checks
 * are separate ifs, but an intent carries one action, so at most one branch runs.
 */
package com.jaldedex.mobile.util.notification

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.CompleteTaskWorker
import kotlin.random.Random

class AppNotificationBroadcastReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if(
            "com.jaldedex.mobile.action.COMPLETETASK".equals(intent.action)
        ) {
            val notificationManager=context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val projectId = intent.getStringExtra("projectId")
            val nodeId = intent.getStringExtra("nodeId")
            // A missing notifyId extra defaults to 0, and 0 is then the id that gets cancelled.
            val notifyId = intent.getIntExtra("notifyId", 0)
            // The worker is skipped when either id is missing, but the notification is still
            // cancelled below.
            if(projectId != null && nodeId != null) {
                CompleteTaskWorker.enqueue(context, notifyId.toString(), projectId, listOf(nodeId), true, true)
            }
            notificationManager.cancel(notifyId)
        }
        if("com.jaldedex.mobile.action.ACTION_PINTASK".equals(intent.action)) {
            val projectId = intent.getStringExtra("projectId")
            val nodeId = intent.getStringExtra("nodeId")
            val title = intent.getStringExtra("title")
            val body = intent.getStringExtra("body")
            val prevNotifyId = intent.getIntExtra("prevNotifyId", 0)
            val nextNotifyId = intent.getIntExtra("nextNotifyId", 0)

            val notificationManager=context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // create a new pinned task notification
            val pinTaskIntent = Intent(context, AppNotificationBroadcastReceiver::class.java)
            pinTaskIntent.action = "com.jaldedex.mobile.action.ACTION_PINTASK"
            pinTaskIntent.putExtra("projectId", projectId)
            pinTaskIntent.putExtra("nodeId", nodeId)
            // Each re-post cancels the current id and picks a new random one. For example, a
            // notification shown as 42 comes back with prevNotifyId 42 and a new nextNotifyId when
            // it is cleared.
            pinTaskIntent.putExtra("prevNotifyId", nextNotifyId)
            pinTaskIntent.putExtra("nextNotifyId", Random.nextInt())
            pinTaskIntent.putExtra("title", title)
            pinTaskIntent.putExtra("body", body)

            // All three PendingIntents use nextNotifyId as their request code; they stay distinct
            // because their actions differ.
            val pinTaskPendingIntent = PendingIntent.getBroadcast(context, nextNotifyId, pinTaskIntent, PendingIntent.FLAG_IMMUTABLE)

            val pinTaskNotificationBuilder = Notification.Builder(context, "general_notification")
                .setSmallIcon(R.drawable.ic_stat_default)
                .setContentTitle(title)
                .setContentText(body)
                .setDeleteIntent(pinTaskPendingIntent)

            val completeTaskIntent = Intent(context, AppNotificationBroadcastReceiver::class.java)
            completeTaskIntent.action = "com.jaldedex.mobile.action.COMPLETETASK"
            completeTaskIntent.putExtra("projectId", projectId)
            completeTaskIntent.putExtra("nodeId", nodeId)
            completeTaskIntent.putExtra("notifyId", nextNotifyId)

            val completeTaskPendingIntent = PendingIntent.getBroadcast(context, nextNotifyId, completeTaskIntent, PendingIntent.FLAG_IMMUTABLE)

            val completeActionIcon = Icon.createWithResource(context, R.drawable.ic_stat_default)
            val completeAction = Notification.Action.Builder(completeActionIcon, "Complete Task", completeTaskPendingIntent).build()

            pinTaskNotificationBuilder.addAction(completeAction)

            val unpinTaskIntent = Intent(context, AppNotificationBroadcastReceiver::class.java)
            unpinTaskIntent.action = "com.jaldedex.mobile.action.ACTION_UNPINTASK"
            unpinTaskIntent.putExtra("notifyId", nextNotifyId)

            val unpinTaskPendingIntent = PendingIntent.getBroadcast(context, nextNotifyId, unpinTaskIntent, PendingIntent.FLAG_IMMUTABLE)

            val unpinActionIcon = Icon.createWithResource(context, R.drawable.ic_stat_default)
            val unpinAction = Notification.Action.Builder(unpinActionIcon, "Unpin", unpinTaskPendingIntent).build()

            pinTaskNotificationBuilder.addAction(unpinAction)

            // cancel runs before notify so the old id cannot linger beside the new one; cancelling
            // an id that has no notification has no effect.
            notificationManager.cancel(prevNotifyId)
            notificationManager.notify(nextNotifyId, pinTaskNotificationBuilder.build())
        }
        if("com.jaldedex.mobile.action.ACTION_UNPINTASK".equals(intent.action)) {
            val notificationManager=context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notifyId = intent.getIntExtra("notifyId", 0)
            notificationManager.cancel(notifyId)
        }
    }
}
