/*
 * Robolectric tests drive the tasks widget's configuration screen through Compose and check both
 * what it returns to the launcher and what it stores in the widget's Glance state. Before each
 * test, setUp logs in through TestHost, which returns an ApiServer that tearDown stops afterwards,
 * and then sets up WorkManager. Each test places or binds a widget under its own id, launches the
 * activity for a result, taps choices and Save, and then polls the state with TestHost.pumpUntil
 * until the refreshed task list has been written. The helpers launch, state and rows wrap the
 * activity scenario, the state read and the labels of the clickable rows.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.stubapi.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class TasksConfigurationActivityTest {
    /**
     * An empty rule launches no activity itself: each test starts one with ActivityScenario, and
     * the rule then finds that activity's Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in setUp and stopped in tearDown, so every test gets a fresh server.
     */
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestHost.login(context)
        TestHost.initWorkManager(context)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Passing null leaves out EXTRA_APPWIDGET_ID, which is how the last test checks that the
     * activity cancels when it has no widget id.
     */
    private fun launch(id: Int?) = ActivityScenario.launchActivityForResult<TasksConfigurationActivity>(
        Intent(context, TasksConfigurationActivity::class.java).apply {
            if (id != null) putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        }
    )

    /**
     * getAppWidgetState suspends, so it runs under runBlocking, and the platform widget id is
     * first mapped to its GlanceId.
     */
    private fun state(id: Int) = runBlocking {
        getAppWidgetState(context, TasksInfoStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(id))
    }

    /** Rows in screen order, each by its label (after an avatar's emoji or initial). */
    private fun rows() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.lastOrNull()?.text }

    @Test
    fun savesTheChosenCategoryAndSpacesAndTheWorkerRefreshes() {
        // The test waits for a first Available list before launching, so that the later poll sees
        // the list refreshed after saving rather than the first load.
        val id = placeTasksWidget(context, 521)
        assertTrue(TestHost.pumpUntil(60_000) { state(id).tasks is TasksSchema.TasksState.Available })
        val scenario = launch(id)
        // Spaces load asynchronously, so the test waits until the last expected row, Home, is on
        // screen before reading the list.
        compose.waitUntil(60_000) { "Home" in rows() }
        // Memberships as trees: each top-level space by order, its children after it by order.
        assertEquals(listOf("Engineering", "Mobile", "Web", "Design", "Home"), rows().dropWhile { it != "Select All" }.drop(1).dropLast(1))

        // Today sets the category; Select All followed by Design leaves only sp-design chosen, as
        // the poll below checks.
        compose.onNodeWithText("Today").performClick()
        compose.onNodeWithText("Select All").performClick()
        compose.onNodeWithText("Design").performClick()
        compose.onNodeWithText("Save").performClick()

        // A configuration activity reports success with RESULT_OK and echoes the widget id back in
        // EXTRA_APPWIDGET_ID.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Saving starts a refresh in the background, so the test polls until the new spaces and an
        // Available list are both stored.
        assertTrue(TestHost.pumpUntil(60_000) { state(id).let { it.spaceIds == setOf("sp-design") && it.tasks is TasksSchema.TasksState.Available } })
        val saved = state(id)
        assertEquals(TasksSchema.TasksCategory.Today(), saved.category)
        val tasks = (saved.tasks as TasksSchema.TasksState.Available).tasks
        // The Design space yields one past-due task and one task without a date.
        assertEquals(listOf("Choose the new palette"), tasks.pastDue.tasks.map { it.textString })
        assertEquals(listOf("Collect logo feedback"), tasks.noDate.tasks.map { it.textString })
    }

    @Test
    fun reconfiguringStartsFromTheStoredChoice() {
        // The Unavailable marker is stored only so that the test can tell when a refresh has
        // overwritten it.
        val stale = TasksSchema.TasksState.Unavailable("stale")
        val id = bindTasksWidget(context, 523) {
            it.copy(category = TasksSchema.TasksCategory.General(), spaceIds = setOf("sp-home"), tasks = stale)
        }
        launch(id)
        compose.waitUntil(60_000) { "Home" in rows() }
        // Save is tapped without changing anything, so the screen must have opened on the stored
        // General category and sp-home.
        compose.onNodeWithText("Save").performClick()
        // Polling until the marker is gone shows that saving an unchanged choice still triggers a
        // refresh.
        assertTrue(TestHost.pumpUntil(60_000) { state(id).tasks != stale })
        assertEquals(TasksSchema.TasksCategory.General() to setOf("sp-home"), state(id).let { it.category to it.spaceIds })
    }

    @Test
    fun anEmptyChoiceFallsBackToMyTasksAndNoWidgetCancels() {
        val id = bindTasksWidget(context, 522) { it.copy(spaceIds = setOf("sp-home")) }
        placeTasksWidget(context, id)
        assertTrue(TestHost.pumpUntil(60_000) { state(id).tasks is TasksSchema.TasksState.Available })
        val scenario = launch(id)
        // With sp-home as the only stored space, Select All leaves the selection empty, and saving
        // an empty selection stores the My Tasks fallback instead.
        compose.onNodeWithText("Select All").performClick()
        compose.onNodeWithText("Save").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertTrue(TestHost.pumpUntil(60_000) {
            state(id).let { it.spaceIds == setOf(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id) && it.tasks is TasksSchema.TasksState.Available }
        })

        // A launch without a widget id ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, launch(null).result.resultCode)
    }
}
