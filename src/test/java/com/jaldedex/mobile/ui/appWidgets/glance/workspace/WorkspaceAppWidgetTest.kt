package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.TestHost.views
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksAppWidget
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.placeTasksWidget
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.ProjectState
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.Space
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema.WorkspaceAppWidgetStateDefinition
import com.jaldedex.mobile.ui.appWidgets.repository.WorkspaceProjectsRepo
import com.jaldedex.mobile.widget.LauncherHost
import com.jaldedex.stubapi.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceAppWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Nullable because the logged-out test never starts a server.
     */
    private var server: ApiServer? = null

    @After fun tearDown() { server?.stop() }

    /** The widget as the launcher shows it, laid out so that the grid makes its items. */
    private fun shown(id: Int): List<View> = shadowOf(manager).getViewFor(id)?.let {
        // Only measuring and laying out makes the grid create its items; 600 by 400 gives them
        // room.
        it.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 600, 400)
        views(it)
    } ?: emptyList()

    private fun texts(id: Int) = shown(id).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Places the widget and sends what the launcher sends when it binds one; the data keeps
     * Robolectric from handing the update to every receiver whose filter has the action. Each test
     * takes its own id: Glance keeps a widget's state store for the process, as the tests share one.
     */
    private fun place(id: Int): Int {
        TestHost.initWorkManager(context)
        TestHost.placeWidget(context, WorkspaceAppWidgetReceiver::class.java, id)
        // Equal minimum and maximum sizes leave Glance a single size to lay out for.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 184); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 184)
        })
        val receiver = ComponentName(context, WorkspaceAppWidgetReceiver::class.java)
        // The component is set explicitly, so only this receiver gets the broadcast.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(receiver))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, Uri.parse("widget:$id")).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    private fun nextStarted(): Intent? {
        var started: Intent? = null
        // Pumps until an activity start is recorded; reading it also removes it, so each call sees
        // the next one.
        TestHost.pumpUntil { shadowOf(context).nextStartedActivity?.also { started = it } != null }
        return started
    }

    /**
     * Taps the view and returns the link of the activity that the tap opens. A list item's tap
     * goes through Glance's trampoline activity, which is started as the system would.
     */
    private fun tap(view: View): String? {
        view.performClick()
        var started = nextStarted()
        // A start within this package under androidx.glance is the trampoline; launching it
        // records the real target as the next start.
        if (started?.component?.packageName == context.packageName && started.component!!.className.startsWith("androidx.glance")) {
            ActivityScenario.launch<Activity>(started)
            started = nextStarted()
        }
        return started?.dataString
    }

    /** The view the widget shows once it is there: the worker may show Loading again meanwhile. */
    private fun find(id: Int, predicate: (View) -> Boolean): View {
        TestHost.pumpUntil { shown(id).any(predicate) }
        // The last match is the newest view, since a Loading pass may leave older ones in the
        // list.
        return shown(id).last(predicate)
    }

    private fun tapText(id: Int, text: String) =
        tap(find(id) { it.hasOnClickListeners() && views(it).any { v -> (v as? TextView)?.text?.toString() == text } })

    /**
     * Saves the widget's configuration as a user does when placing it, choosing the space of that
     * name, or keeping the one chosen before (Starred for a new widget) when none is given; the
     * offered names must be on the screen.
     */
    private fun configure(id: Int, space: String? = null, offered: List<String> = emptyList()) {
        val scenario = ActivityScenario.launchActivityForResult<WorkspaceConfigurationActivity>(
            Intent(context, WorkspaceConfigurationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        // Recent is on the screen even when logged out (see the logged-out test), so it marks the
        // list as loaded when nothing else is named.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(space ?: offered.lastOrNull() ?: "Recent").fetchSemanticsNodes().isNotEmpty() }
        offered.forEach { compose.onNodeWithText(it).assertExists() }
        space?.let { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("Save").performClick()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        // Closing lets a later configure of the same widget start a fresh activity.
        scenario.close()
    }

    private fun state(id: Int) = runBlocking {
        getAppWidgetState(context, WorkspaceInfoStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(id))
    }

    private fun setState(id: Int, update: (WorkspaceAppWidgetStateDefinition) -> WorkspaceAppWidgetStateDefinition) = runBlocking {
        updateAppWidgetState(context, WorkspaceInfoStateDefinition, GlanceAppWidgetManager(context).getGlanceIdBy(id), update)
    }

    @Test
    fun starredProjectsShowWithTheirProgressAndOpen() {
        server = TestHost.login(context)
        val id = place(11)
        configure(id)
        // Three starred projects from the test server; the header shows the space name.
        assertTrue(TestHost.pumpUntil { texts(id).containsAll(listOf("Starred", "Q3 Roadmap", "Android widgets", "Brand refresh")) })
        // Android widgets has five tasks, one of them done.
        val ring = find(id) { it is ProgressBar && it.max == 5 } as ProgressBar
        assertEquals(1, ring.progress)
        assertEquals("https://www.workspace-app.example/d/doc-widgets", tapText(id, "Android widgets"))
        // The first clickable view is the header, which opens the starred screen in the app.
        assertEquals("jaldedex://navigate/starred", tap(shown(id).first { it.hasOnClickListeners() }))
    }

    @Test
    fun configurationOffersTheSpacesAndSavesTheChosenOne() {
        server = TestHost.login(context)
        val id = place(12)
        configure(id, "Mobile", listOf("Starred", "Recent", "Engineering", "Web", "Design", "Home"))
        assertTrue(TestHost.pumpUntil { texts(id).containsAll(listOf("Mobile", "Android widgets", "iOS parity")) })
        // The header of a space widget links to the space page.
        assertEquals("https://www.jaldedex.com/spaces/sp-mobile", tap(shown(id).first { it.hasOnClickListeners() }))

        // Reopened, the screen starts from the saved space, so saving keeps it.
        val stale = ProjectState.Unavailable("stale")
        // A marker the save must overwrite, so the wait below knows the refetch has happened.
        setState(id) { it.copy(projectState = stale) }
        // No space is tapped, so whatever the screen starts with is saved.
        configure(id, offered = listOf("Home"))
        assertTrue(TestHost.pumpUntil { state(id).projectState != stale })
        assertEquals("sp-mobile", state(id).space.id)
    }

    @Test
    fun loggedOutEveryWidgetAsksForALoginAndNoWidgetIdCancels() {
        // A second widget shows Recent, so the worker has two spaces to tell.
        val recent = place(16)
        // Recent is stored directly, without a configuration screen.
        setState(recent) { WorkspaceAppWidgetStateDefinition(WorkspaceInfoStateDefinition.JALDEDEX_INTERNAL_WORKSPACES[1], ProjectState.Loading) }
        val id = place(13)
        configure(id)
        val login = ProjectState.Unavailable("Login to Jaldedex")
        assertTrue(TestHost.pumpUntil { texts(id).contains("Login to Jaldedex") && state(recent).projectState == login })
        // Launched without EXTRA_APPWIDGET_ID.
        val scenario = ActivityScenario.launchActivityForResult(WorkspaceConfigurationActivity::class.java)
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }

    @Test
    fun projectsFallBackToTheCachedStateWhenTheServerIsGone() = runBlocking {
        val server = TestHost.login(context)
        val repo = WorkspaceProjectsRepo(context)
        val unavailable = ProjectState.Unavailable("Unable to fetch workspace information")
        // A space the user is no longer a member of gives the error.
        assertEquals(unavailable, repo.getWorkspaceProjects(Space("sp-gone", null, "Gone", null))!!.projectState)
        val starred = repo.getStarredProjects()!!
        val mobile = repo.getWorkspaceProjects(Space("sp-mobile", null, "Mobile", null))!!
        assertEquals(3, (starred.projectState as ProjectState.Available).projects.size)
        // From here on only cached results can come back.
        server.stop()
        // Starred and Mobile were fetched while the server ran, so their cached copies equal the
        // live ones.
        assertEquals(starred, repo.getStarredProjects())
        assertEquals(mobile, repo.getWorkspaceProjects(Space("sp-mobile", null, "Mobile", null)))
        // Recent was never fetched while the server ran, so it has nothing cached and gives the
        // error.
        assertEquals(unavailable, repo.getRecentProjects()!!.projectState)
    }

    /** On delete, a widget's cached list goes only with the last widget of its kind that shows its spaces. */
    @Test
    fun aDeletedWidgetsCacheGoesWithTheLastOneShowingItsSpaces() {
        val prefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
        val glance = GlanceAppWidgetManager(context)
        // The same rule is checked for both widget kinds, each with its default cache key.
        for ((widget, ids, cache) in listOf(
            Triple(WorkspaceAppWidget(), listOf(place(14), place(15)), "v1_widget_workspace_starred"),
            Triple(TasksAppWidget(), listOf(placeTasksWidget(context, 504), placeTasksWidget(context, 505)), "v1_widget_tasks_my_tasks"),
        )) {
            // Both widgets must be known to Glance before any delete counts the remaining ones.
            assertTrue(TestHost.pumpUntil { runBlocking { glance.getGlanceIds(widget.javaClass).size == 2 } })
            // The cache is seeded by hand; commit writes it synchronously before onDelete reads
            // the prefs.
            prefs.edit().putString(cache, "{}").commit()
            for (id in ids) {
                val glanceId = glance.getGlanceIdBy(id)
                // The launcher drops the widget first, so onDelete sees only the widgets that
                // remain.
                LauncherHost.remove(id)
                runBlocking { widget.onDelete(context, glanceId) }
                // After the first delete the other widget still shows the same spaces, so the
                // cache stays; the second delete removes it.
                assertEquals(id == ids.first(), prefs.contains(cache))
            }
        }
    }
}
