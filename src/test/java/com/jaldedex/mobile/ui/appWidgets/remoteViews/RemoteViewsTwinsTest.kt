/*
 * Robolectric tests for the RemoteViews twins of the tasks and workspace widgets. Widgets are
 * placed through TestHost and receive broadcasts through LauncherHost.deliver, and TestHost.pump
 * and pumpUntil let the workers run. Each test then reads both a widget's stored state, through
 * the receivers' shared-preference accessors, and its rendered views, through LauncherHost's view,
 * fill, rows, texts and opened. setUp enables both receivers and WorkManager before every test.
 * login keeps the returned server so that tearDown can stop it, while tests that never log in
 * leave it null. The configuration tests run the Compose screen under runEmptyComposeUiTest, and
 * the deletion tests check the cache keys in JALDEDEX_WIDGET_PREFS.
 */
package com.jaldedex.mobile.ui.appWidgets.remoteViews

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runEmptyComposeUiTest
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.jaldedex.mobile.R
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.TestHost.pump
import com.jaldedex.mobile.TestHost.pumpUntil
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.CompleteTaskWorker
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema.TasksState
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetService
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksCompatWorker
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksConfigurationActivity
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceAppWidgetCompatSharedPreferences
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceAppWidgetService
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceConfigurationActivity
import com.jaldedex.mobile.widget.LauncherHost.deliver
import com.jaldedex.mobile.widget.LauncherHost.fill
import com.jaldedex.mobile.widget.LauncherHost.opened
import com.jaldedex.mobile.widget.LauncherHost.remove
import com.jaldedex.mobile.widget.LauncherHost.rows
import com.jaldedex.mobile.widget.LauncherHost.tapRow
import com.jaldedex.mobile.widget.LauncherHost.text
import com.jaldedex.mobile.widget.LauncherHost.texts
import com.jaldedex.mobile.widget.LauncherHost.view
import com.jaldedex.stubapi.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RemoteViewsTwinsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The cache keys checked after deletions and reconfiguration live in this file.
     */
    private val prefs = app.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
    private val tasksReceiver = TasksAppWidgetReceiver::class.java
    private val workspaceReceiver = WorkspaceAppWidgetReceiver::class.java
    /**
     * Null for tests that never log in; tearDown stops the server only when it is set.
     */
    private var api: ApiServer? = null

    @Before fun setUp() {
        // WorkManager is set up before any widget is placed, so the workers the receivers start
        // can run under pump.
        TestHost.initWorkManager(app)
        // The manifest enables the twins below API 31 only; a launcher there sees them enabled.
        for (receiver in listOf(tasksReceiver, workspaceReceiver)) app.packageManager.setComponentEnabledSetting(
            ComponentName(app, receiver), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    @After fun tearDown() = api?.stop() ?: Unit

    /**
     * The server is kept in api so that tearDown can stop it.
     */
    private fun login() = TestHost.login(app).also { api = it }

    /**
     * The tasks twin's stored state for one widget id, read through the receiver's accessor.
     */
    private fun tasks(id: Int) = TasksAppWidgetReceiver.getAppWidgetSharedPreferences(app, id)

    /**
     * The workspace twin's stored state for one widget id.
     */
    private fun workspace(id: Int) = WorkspaceAppWidgetCompatSharedPreferences(app).getAppWidgetSharedPreferences(id)

    /**
     * Places the widgets and delivers the system's first update, which makes their views before any
     * worker runs (see TestHost.pump).
     */
    private fun place(receiver: Class<*>, vararg ids: Int, width: Int = 0) {
        // Every id is placed and given its size options before the single update below reaches
        // them all.
        for (id in ids) {
            TestHost.placeWidget(app, receiver, id)
            // Width sets the minimum width and both heights, and the maximum width is half as wide
            // again; for example, 200 gives 200 to 300 dp wide and 200 tall, while the default of
            // 0 makes every option 0.
            AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, bundleOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH to width,
                AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH to width * 3 / 2, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT to width,
                AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT to width))
        }
        // A single update carries all the ids, as the system's first update would.
        deliver(receiver, AppWidgetManager.ACTION_APPWIDGET_UPDATE, bundleOf(AppWidgetManager.EXTRA_APPWIDGET_IDS to ids))
    }

    /**
     * The !! fails the test at once if the layout has no view with that id.
     */
    private fun visible(view: View, id: Int) = view.findViewById<View>(id)!!.visibility == View.VISIBLE

    /** The widget shows its stored list, not the loader. */
    private fun tasksShown(id: Int) = tasks(id).tasks is TasksState.Available && !visible(view(id), R.id.progress_loader)

    /**
     * The stored state alone is not enough here: the loader container must also be hidden.
     */
    private fun workspaceShown(id: Int) = workspace(id).projectState is ProjectState.Available &&
        !visible(view(id), R.id.progress_loader_container)

    /** The task rows' views, section headers (R.id.title) left out unless asked for. */
    private fun taskRows(id: Int, headers: Boolean = false) = fill(view(id), R.id.task_list, TasksAppWidgetService::class.java, id)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) }.filter { headers || it.id != R.id.title } }

    /**
     * Every configuration test uses widget id 1; Mobile appearing shows that the spaces have
     * loaded, after which each label is tapped in order, then Save.
     */
    private fun ComposeUiTest.configure(activity: Class<out Activity>, vararg taps: String): Int {
        val scenario = ActivityScenario.launchActivityForResult<Activity>(Intent(app, activity).putExtra(EXTRA_APPWIDGET_ID, 1))
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Mobile").fetchSemanticsNodes().isNotEmpty() }
        for (tap in taps.toList() + "Save") onNodeWithText(tap).performClick()
        return scenario.result.resultCode
    }

    /** TasksCompatWorker fills each widget; a row opens its node, its checkbox completes it at once and syncs. */
    @Test fun tasksWidget() {
        // Logging in before placement lets the first fetch succeed.
        login()
        place(tasksReceiver, 1, 2)
        // ENABLED is delivered after the update so that the rows are checked against data the
        // worker fetched.
        deliver(tasksReceiver, ACTION_APPWIDGET_ENABLED)
        assertTrue(pumpUntil { tasksShown(1) && tasksShown(2) })
        // Without a stored choice the category header reads All.
        assertEquals("All", text(view(1), R.id.task_type))
        assertEquals(listOf("Choose the new palette", "Draft the Q3 goals", "Fix tasks widget refresh", "Write release notes",
            "Buy coffee beans", "Add agent shortcuts", "Swap weekend shift", "Share roadmap with sales", "New hero image",
            "Pick widget preview art", "Collect logo feedback"), taskRows(1).map { texts(it)[0] })
        // The undated group comes last under the General Tasks header.
        assertEquals("General Tasks", texts(taskRows(1, headers = true).last { it.id == R.id.title })[0])
        val first = taskRows(1)[0]
        // The first row is past due, so its date uses the error color.
        assertEquals(app.getColor(R.color.md_theme_error), first.findViewById<TextView>(R.id.task_due_date)!!.currentTextColor)

        // Tapping the row content opens the task's node within its document; pump lets the launch
        // go through.
        first.findViewById<View>(R.id.content)!!.performClick()
        pump()
        assertEquals("https://www.workspace.example/d/doc-brand#node-n-1", opened())
        view(1).findViewById<View>(R.id.quick_add)!!.performClick()
        assertEquals("jaldedex://navigate/add", opened())
        // Tapping the category starts the configuration activity for this widget id.
        view(1).findViewById<View>(R.id.task_type)!!.performClick()
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra(EXTRA_APPWIDGET_ID, 0))

        // The checkbox marks the task completed in stored state and strikes it through before any
        // worker finishes.
        first.findViewById<View>(R.id.checkbox)!!.performClick()
        pump()
        // The lambda is null while the state is not Available, and an empty list once the task is
        // no longer fetched.
        val palette = { (tasks(1).tasks as? TasksState.Available)?.tasks?.pastDue?.tasks?.filter { it.textString == "Choose the new palette" } }
        assertTrue(palette()!!.single().completed)
        assertTrue(taskRows(1)[0].findViewById<TextView>(R.id.task_text)!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // CompleteTaskWorker sends the mutation: the next fetch no longer lists the task.
        assertTrue(pumpUntil { WorkManager.getInstance(app).getWorkInfosByTag("1").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } })
        // A forced fetch after the mutation shows the task gone from the list.
        TasksCompatWorker.enqueue(app, force = true)
        assertTrue(pumpUntil { palette()?.isEmpty() == true })
    }

    /** The configuration activity reuses the Compose screen and stores category and spaces. */
    @Test fun tasksConfiguration() = runEmptyComposeUiTest {
        login()
        place(tasksReceiver, 1)
        // Select All followed by Mobile leaves sp-mobile as the only space, saved together with
        // Today.
        assertEquals(Activity.RESULT_OK, configure(TasksConfigurationActivity::class.java, "Today", "Select All", "Mobile"))
        assertTrue(pumpUntil { tasksShown(1) })
        assertEquals(TasksSchema.TasksCategory.Today() to setOf("sp-mobile"), tasks(1).category to tasks(1).spaceIds)
        assertEquals("Today", text(view(1), R.id.task_type))
        // Today with sp-mobile alone leaves two rows.
        assertEquals(listOf("Fix tasks widget refresh", "Add agent shortcuts"), taskRows(1).map { texts(it)[0] })
    }

    /** WorkspaceCompatWorker fills the widget; portrait and landscape layouts; rows and header open links. */
    @Test fun workspaceWidget() {
        login()
        // A 200 dp width gives one grid column in portrait.
        place(workspaceReceiver, 1, width = 200)
        deliver(workspaceReceiver, ACTION_APPWIDGET_ENABLED)
        assertTrue(pumpUntil { workspaceShown(1) })
        val root = view(1)
        assertEquals("Starred", text(root, R.id.title_bar_space_name))
        assertTrue(visible(root, R.id.title_bar_space_icon))
        val grid = fill(root, R.id.grid_layout, WorkspaceAppWidgetService::class.java, 1) as GridView
        assertEquals(1, grid.numColumns)
        // Each grid row shows an emoji and a project name, in starred order.
        assertEquals(listOf(listOf("🚀", "Q3 Roadmap"), listOf("📱", "Android widgets"), listOf("🎨", "Brand refresh")), rows(grid))
        val progress = grid.getChildAt(1).findViewById<ProgressBar>(R.id.progress_bar)!!
        // The middle project's ring has a maximum of 5 and a progress of 1.
        assertEquals(listOf(5, 1), listOf(progress.max, progress.progress))
        tapRow(grid, 0)
        assertEquals("https://www.workspace-app.example/d/doc-roadmap", opened())
        // The widget background opens the Starred view.
        root.findViewById<View>(android.R.id.background)!!.performClick()
        assertEquals("jaldedex://navigate/starred", opened())
        // Links on another host, or over plain http, open nothing when sent to the receiver.
        for (path in listOf("https://elsewhere.example/d/doc-roadmap", "http://www.workspace-app.example/d/doc-roadmap")) {
            deliver(workspaceReceiver, WorkspaceAppWidgetReceiver.OPEN_LIST_ITEM_ACTION, bundleOf(WorkspaceAppWidgetReceiver.DOCUMENT_PATH to path))
            assertNull(opened())
        }

        // The landscape qualifier must be set before the views are rebuilt so that the new layout
        // picks it up.
        RuntimeEnvironment.setQualifiers("+land")
        shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(1)
        // In landscape the same widget lays its grid out in two columns.
        assertEquals(2, (fill(view(1), R.id.grid_layout, WorkspaceAppWidgetService::class.java, 1) as GridView).numColumns)
    }

    /** The configuration activity stores the chosen space; the old space's cache goes with its last widget. */
    @Test fun workspaceConfiguration() = runEmptyComposeUiTest {
        login()
        place(workspaceReceiver, 1)
        deliver(workspaceReceiver, ACTION_APPWIDGET_ENABLED)
        // The Starred cache key exists once the first load has finished.
        assertTrue(pumpUntil { workspaceShown(1) } && prefs.contains("v1_widget_workspace_starred"))
        assertEquals(Activity.RESULT_OK, configure(WorkspaceConfigurationActivity::class.java, "Mobile"))
        // Widget 1 was the only widget showing Starred, so the old cache is removed as soon as
        // another space is saved.
        assertFalse(prefs.contains("v1_widget_workspace_starred"))
        assertTrue(pumpUntil { workspace(1).space.id == "sp-mobile" && workspaceShown(1) })
        // The title bar shows the space's initial next to its name.
        assertEquals(listOf("M", "Mobile"), listOf(text(view(1), R.id.title_bar_space_text), text(view(1), R.id.title_bar_space_name)))
        assertEquals(listOf(listOf("📱", "Android widgets"), listOf("🍏", "iOS parity")),
            rows(fill(view(1), R.id.grid_layout, WorkspaceAppWidgetService::class.java, 1)))
        view(1).findViewById<View>(android.R.id.background)!!.performClick()
        // The background now opens the chosen space.
        assertEquals("https://www.workspace-app.example/spaces/sp-mobile", opened())
    }

    /** A new widget shows the loader; logged out, every widget of either twin asks to log in and lists nothing. */
    @Test fun loadingThenLoginForEveryWidget() {
        // Widget 2 has a choice stored ahead of time, so logging out must override stored spaces
        // as well as the defaults.
        TasksAppWidgetReceiver.setAppWidgetSharedPreferences(app, 2, TasksSchema.TasksAppWidgetStateDefinition(
            TasksSchema.TasksCategory.Today(), setOf("sp-mobile"), TasksState.Loading))
        // Workspace widget 4 likewise starts from a stored space instead of Starred.
        WorkspaceAppWidgetCompatSharedPreferences(app).setAppWidgetSharedPreferences(4, WorkspaceSchema.WorkspaceAppWidgetStateDefinition(
            WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES[1], ProjectState.Loading))
        place(tasksReceiver, 1, 2)
        place(workspaceReceiver, 3, 4)
        // Before any worker runs, both twins show only their loader.
        assertTrue(visible(view(1), R.id.progress_loader) && visible(view(3), R.id.progress_loader_container))
        assertFalse(visible(view(1), R.id.task_list) || visible(view(3), R.id.grid_layout))

        // ENABLED starts the workers with no login, so every widget stores the login message.
        deliver(tasksReceiver, ACTION_APPWIDGET_ENABLED)
        deliver(workspaceReceiver, ACTION_APPWIDGET_ENABLED)
        assertTrue(pumpUntil { (1..2).all { tasks(it).tasks == TasksState.Unavailable("Login to Jaldedex") } &&
            (3..4).all { workspace(it).projectState == ProjectState.Unavailable("Login to Jaldedex") } })
        // Each tasks widget shows the message in its placeholder and lists no rows.
        for (id in 1..2) assertEquals("Login to Jaldedex" to 0, text(view(id), R.id.placeholder) to taskRows(id).size)
        // The workspace twin shows its own empty text, which differs from the stored message, and
        // its grid has no items.
        for (id in 3..4) assertEquals("Login to Workspace App" to 0, text(view(id), R.id.emptyText) to
            fill(view(id), R.id.grid_layout, WorkspaceAppWidgetService::class.java, id).childCount)
    }

    /** Below API 31 CompleteTaskWorker keeps the twin's state: after the last retry the optimistic change is undone. */
    @Test fun failedCompletionRevertsAfterTheLastRetry() {
        login()
        // The widget is placed without an update broadcast, so no fetch replaces the state stored
        // next.
        TestHost.placeWidget(app, tasksReceiver, 1)
        val section = { tasks: List<TasksSchema.Task> -> TasksSchema.TasksSection(tasks.size, tasks) }
        // The stored task is already marked completed, as after an optimistic tap, on a document
        // the worker cannot update.
        TasksAppWidgetReceiver.setAppWidgetSharedPreferences(app, 1, TasksSchema.TasksAppWidgetStateDefinition(
            TasksSchema.TasksCategory.All(), setOf("my_tasks"), TasksState.Available(TasksSchema.Tasks(
                section(listOf(TasksSchema.Task("n-9", "doc-none", "Ghost", completed = true))), section(listOf()), section(listOf()), section(listOf())))))
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to R so that CompleteTaskWorker updates the twin's stored state.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            // Attempt 0 ends in retry and keeps the change; attempt 10 ends in failure and reverts
            // it.
            for ((attempt, result) in listOf(0 to Result.retry(), 10 to Result.failure())) {
                val worker = TestListenableWorkerBuilder.from(app, CompleteTaskWorker::class.java).setRunAttemptCount(attempt)
                    .setInputData(workDataOf("projectId" to "doc-none", "nodeIds" to arrayOf("n-9"), "completed" to true)).build()
                assertEquals(result, runBlocking { worker.doWork() })
                // The flag stays true while attempts remain and goes back to false after the last
                // one.
                assertEquals(attempt < 10, (tasks(1).tasks as TasksState.Available).tasks.pastDue.tasks.single().completed)
            }
        } finally {
            // Restored in finally so that later tests see the real SDK level even if an assertion
            // fails.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /** A deleted widget's cached list stays while another widget shows the same spaces, and goes with the last. */
    @Test fun deletedWidgetCacheGoesWithItsLastUser() {
        login()
        // Two widgets of each twin show the same spaces, so each cache has two users.
        place(workspaceReceiver, 1, 2)
        place(tasksReceiver, 3, 4)
        deliver(workspaceReceiver, ACTION_APPWIDGET_ENABLED)
        assertTrue(pumpUntil { workspaceShown(1) && workspaceShown(2) })
        // Nothing stores the tasks twin's cache yet; TasksSummaryRepo reads it under this key.
        prefs.edit().putString("v1_widget_tasks_my_tasks", "{}").commit()
        // Each cache is checked against its own receiver and widget ids.
        for ((receiver, ids, cache) in listOf(Triple(workspaceReceiver, 1..2, "v1_widget_workspace_starred"),
                Triple(tasksReceiver, 3..4, "v1_widget_tasks_my_tasks"))) {
            for (id in ids) {
                // The widget is removed from the launcher before DELETED arrives, so the receiver
                // counts only the widgets that remain.
                remove(id)
                deliver(receiver, AppWidgetManager.ACTION_APPWIDGET_DELETED, bundleOf(EXTRA_APPWIDGET_ID to id))
                // After the first deletion the cache stays, because the other widget still uses
                // it; after the second it is gone.
                assertEquals(id == ids.first, prefs.contains(cache))
            }
        }
        // Deleting workspace widget 1 also removes its per-widget entry.
        assertFalse(prefs.contains("v1_app_widget_workspace_1"))
    }
}
