package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioButton
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.repository.TasksSummaryRepo
import com.jaldedex.stubapi.ApiServer
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * As a launcher: binds the widget and sends its receiver APPWIDGET_UPDATE. The data keeps
 * Robolectric from handing the broadcast to every other receiver whose filter has the action.
 * The worker that an update starts runs at once here, and can run before Glance has stored the
 * widget's receiver, when it finds no widget; so the update is sent again once Glance lists it.
 */
internal fun placeTasksWidget(context: Context, id: Int): Int {
    TestHost.placeWidget(context, TasksAppWidgetReceiver::class.java, id)
    val update = Intent(context, TasksAppWidgetReceiver::class.java)
        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setData(Uri.parse("widget:$id"))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
    // This first update may find no widget; the wait below covers that.
    context.sendBroadcast(update)
    val glance = GlanceAppWidgetManager(context)
    // Waits until Glance lists this widget among TasksAppWidget's ids.
    TestHost.pumpUntil { runBlocking { glance.getGlanceIdBy(id) in glance.getGlanceIds(TasksAppWidget::class.java) } }
    // Sent again so that the worker now finds the widget.
    context.sendBroadcast(update)
    return id
}

/** Binds a widget, with no update from the launcher yet, and changes its stored state. */
internal fun bindTasksWidget(context: Context, id: Int, update: (TasksSchema.TasksAppWidgetStateDefinition) -> TasksSchema.TasksAppWidgetStateDefinition): Int {
    TestHost.placeWidget(context, TasksAppWidgetReceiver::class.java, id)
    // The state is written before any update, so the first render uses it.
    runBlocking { updateAppWidgetState(context, TasksInfoStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(id), update) }
    return id
}

/**
 * The cast throws unless the state is Available. The order is past due, today, upcoming, then no
 * date.
 */
internal fun TasksSchema.TasksState.all() = (this as TasksSchema.TasksState.Available).tasks
    .let { listOf(it.pastDue, it.today, it.upcoming, it.noDate) }.flatMap { it.tasks }

@RunWith(RobolectricTestRunner::class)
class TasksAppWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = shadowOf(AppWidgetManager.getInstance(context))
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestHost.login(context)
        TestHost.initWorkManager(context)
    }

    @After
    fun tearDown() = server.stop()

    /** The widget's views as the launcher lays them out from its last update, list rows included. */
    private fun views(id: Int): List<View> {
        if (manager.getViewFor(id) == null) return emptyList()
        // Rebuilds the view from the widget's latest RemoteViews, so later updates show.
        manager.reconstructWidgetViewAsIfPhoneWasRotated(id)
        val root = manager.getViewFor(id)
        // A fixed 600 by 2000 px layout makes the list create its row views, so they can be found.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 600, 2000)
        return TestHost.views(root)
    }

    private fun texts(id: Int) = views(id).filterIsInstance<TextView>().map { it.text.toString() }

    private fun task(id: Int, text: String) = views(id).filterIsInstance<RadioButton>().firstOrNull { it.text.toString() == text }

    /** A tap; a list row's tap goes through Glance's trampoline activity, which the system starts. */
    private fun tap(view: View) {
        view.performClick()
        // If nothing started, this was a plain tap.
        val started = shadowOf(context).peekNextStartedActivity() ?: return
        if (started.component?.className?.startsWith("androidx.glance") == true) {
            // Takes the trampoline's intent and starts that activity here, since Robolectric only
            // records started activities.
            shadowOf(context).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
        }
    }

    /**
     * Walks up the parents to the first one with a click listener; throws if there is none.
     */
    private fun clickable(view: View) = generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }

    private fun opened(uri: String) = TestHost.pumpUntil(60_000) {
        // Takes every started intent, so a link started before this wait still counts.
        generateSequence { shadowOf(context).nextStartedActivity }.any { it.data?.toString() == uri }
    }

    @Test
    fun showsMyTasksInSectionsAndItsTapsCompleteOpenAndAdd() {
        val id = placeTasksWidget(context, 501)
        assertTrue(TestHost.pumpUntil(60_000) { task(id, "Draft the Q3 goals") != null })
        val texts = texts(id)
        assertEquals("All", texts.first())
        // Dated tasks in month sections from the earliest (4 days ago), then the undated ones; only
        // tasks assigned to me.
        assertEquals(TasksHelpers.getSectionHeaderText(YearMonth.from(LocalDate.now().minusDays(4)).toString()), texts[1])
        // Dated sections come before "General Tasks", which holds the undated ones.
        assertTrue(texts.indexOf("Draft the Q3 goals") in 1 until texts.indexOf("General Tasks"))
        assertTrue(texts.indexOf("Pick widget preview art") > texts.indexOf("General Tasks"))
        // Left out because it is not assigned to me.
        assertFalse("Review hiring plan" in texts)

        tap(task(id, "Draft the Q3 goals")!!)
        assertTrue(TestHost.pumpUntil(60_000) { task(id, "Draft the Q3 goals")?.isChecked == true })
        // The server's open tasks no longer hold it.
        assertTrue(TestHost.pumpUntil(60_000) { TasksSummaryRepo(context).getTasks(setOf("my_tasks")).all().none { it.textString == "Draft the Q3 goals" } })

        tap(clickable(task(id, "Write release notes")!!.parent as View))
        assertTrue(opened("https://www.notes-hub.example/d/doc-release#node-n-2"))
        tap(clickable(views(id).first { it.contentDescription?.toString() == "Add a Task" }))
        assertTrue(opened("jaldedex://navigate/add"))
    }

    @Test
    fun aCompletionThatFailsItsLastRetryShowsTheTaskOpenAgain() {
        val id = placeTasksWidget(context, 502)
        assertTrue(TestHost.pumpUntil(60_000) { task(id, "Draft the Q3 goals") != null })
        // With the server stopped, the completion cannot reach it.
        server.stop()
        tap(task(id, "Draft the Q3 goals")!!)
        // The row shows checked at once, even with the server down.
        assertTrue(TestHost.pumpUntil(60_000) { task(id, "Draft the Q3 goals")?.isChecked == true })

        val input = workDataOf("projectId" to "doc-roadmap", "nodeIds" to arrayOf("n-1"), "completed" to true)
        // At a run attempt count of 10 the worker gives up: it returns failure() and not retry().
        val lastTry = TestListenableWorkerBuilder<CompleteTaskWorker>(context).setInputData(input).setRunAttemptCount(10).build()
        assertEquals(ListenableWorker.Result.failure(), runBlocking { lastTry.doWork() })
        // After the final failure the task shows open again.
        assertTrue(TestHost.pumpUntil(60_000) { task(id, "Draft the Q3 goals")?.isChecked == false })
    }

    @Test
    fun loggedOutEveryWidgetAsksToLogIn() {
        // Removing the session cookie leaves every request logged out.
        CookieManager.getInstance().removeAllCookies(null)
        // A second widget shows other spaces, so the worker has two groups to tell.
        val home = bindTasksWidget(context, 506) { it.copy(spaceIds = setOf("sp-home")) }
        // Widget 506 is only bound so far; placing it sends its update too.
        val ids = listOf(placeTasksWidget(context, 503), placeTasksWidget(context, home))
        assertTrue(TestHost.pumpUntil(60_000) { ids.all { "Login to Jaldedex" in texts(it) } })
    }
}
