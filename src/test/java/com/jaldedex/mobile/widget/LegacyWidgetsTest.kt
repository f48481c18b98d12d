/*
 * Robolectric tests of the legacy RemoteViews widgets (starred, recent and tasks), the
 * NetworkWorker that fetches their data, the tasks config activity, the React Native AndroidWidget
 * module, and the trimming and time-ago text of WidgetUpdateServices. Widget state goes through
 * the JALDEDEX_WIDGET_PREFS shared preferences, under keys such as widget-starred, widget-tasks,
 * tasks-<widget id> and TIMEZONE. A typical test places a widget through TestHost, sends the
 * ENABLED broadcast through LauncherHost, and lets the WorkManager test driver run the enqueued
 * work. It then renders the widget's views and rows as a launcher would and taps them.
 */
package com.jaldedex.mobile.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RemoteViewsService
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.jaldedex.mobile.R
import com.jaldedex.mobile.TestHost
import com.jaldedex.mobile.TestHost.pump
import com.jaldedex.mobile.widget.LauncherHost.deliver
import com.jaldedex.mobile.widget.LauncherHost.fill
import com.jaldedex.mobile.widget.LauncherHost.opened
import com.jaldedex.mobile.widget.LauncherHost.rows
import com.jaldedex.mobile.widget.LauncherHost.tapRow
import com.jaldedex.mobile.widget.LauncherHost.text
import com.jaldedex.mobile.widget.LauncherHost.view
import com.jaldedex.stubapi.ApiServer
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class LegacyWidgetsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)
    /**
     * Captured when the test instance is built, so tearDown can undo the device zone that the
     * timezone test sets.
     */
    private val defaultZone = TimeZone.getDefault()
    /**
     * Set only by login, so tearDown stops a server only in tests that started one.
     */
    private var api: ApiServer? = null

    @Before fun setUp() = TestHost.initWorkManager(app)

    @After fun tearDown() {
        api?.stop()
        TimeZone.setDefault(defaultZone)
    }

    private fun login() = TestHost.login(app).also { api = it }

    /** Places the widget as the launcher does and lets its first periodic NetworkWorker run. */
    private fun placeAndRun(receiver: Class<*>, tag: String, id: Int = 1) {
        TestHost.placeWidget(app, receiver, id)
        deliver(receiver, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        // The ENABLED broadcast must enqueue exactly one work item with this tag, or single fails.
        // Marking its constraints met lets the test driver run it, and pump then runs the work and
        // the redraw it triggers.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        pump()
    }

    /**
     * The widget lists avatar, title, updated text and progress; a row opens the
     * project's edit path, the header the app's list; disabling stops the work and clears the list.
     */
    private fun projectsWidget(receiver: Class<*>, service: Class<out RemoteViewsService>, name: String, shown: List<List<String>>) {
        val server = login()
        // For example, starred gives the title Starred and the tag updateStarred.
        val title = name.replaceFirstChar { it.uppercase() }
        val tag = "update$title"
        placeAndRun(receiver, tag)
        val root = view(1)
        assertEquals(title, text(root, R.id.appwidget_text))
        val list = fill(root, R.id.list, service, 1)
        // Only the leading rows are compared, so the stub data may hold more rows than shown
        // lists.
        assertEquals(shown, rows(list).take(shown.size))
        // The row is found by its title, not by position, because starred and recent place it
        // differently.
        val progress = list.getChildAt(rows(list).indexOfFirst { "Android widgets" in it }).findViewById<ProgressBar>(R.id.progressBar)!!
        assertEquals(listOf(5, 1), listOf(progress.max, progress.progress))
        tapRow(list, 0)
        // The first row is Q3 Roadmap in the starred list and Android widgets in the recent list,
        // hence the two edit paths.
        assertEquals("${server.url}/d/doc-${if (name == "starred") "roadmap" else "widgets"}/edit", opened())
        root.findViewById<View>(R.id.widget)!!.performClick()
        assertEquals("jaldedex://navigate/$name", opened())

        // Disabling the last widget must cancel the tagged work and delete the stored list.
        deliver(receiver, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosByTag(tag).get().single().state)
        assertFalse(prefs.contains("widget-$name"))
    }

    @Test fun starredWidget() = projectsWidget(WidgetStarred::class.java, WidgetStarredService::class.java, "starred", listOf(
        listOf("🚀", "Q3 Roadmap", "25 minutes ago"), listOf("📱", "Android widgets", "5 minutes ago"), listOf("🎨", "Brand refresh", "a day ago")))

    @Test fun recentWidget() = projectsWidget(WidgetRecent::class.java, WidgetRecentService::class.java, "recent", listOf(
        listOf("📱", "Android widgets", "5 minutes ago"), listOf("🚀", "Q3 Roadmap", "25 minutes ago"),
        listOf("🛒", "Groceries", "an hour ago"), listOf("Release checklist", "4 hours ago")))

    /** The chosen group with its count, WidgetTasksConfig changes it, a row opens the task's node. */
    @Test fun tasksWidget() {
        login()
        placeAndRun(WidgetTasks::class.java, "updateTasks")
        var root = view(1)
        // The default group is Past due. Its counter of 3 matches the three rows listed next.
        assertEquals(listOf("Past due", "3"), listOf(text(root, R.id.filter_type), text(root, R.id.task_counter)))
        assertEquals(listOf("Choose the new palette", "Draft the Q3 goals", "Fix tasks widget refresh"),
            rows(fill(root, R.id.taskList, WidgetTasksService::class.java, 1)).map { it[0] })

        // The activity reads the current choice for widget 1, which is why Past due starts
        // checked.
        val config = Robolectric.buildActivity(WidgetTasksConfig::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1)).setup().get()
        assertTrue(config.findViewById<RadioButton>(R.id.radio_pastDue)!!.isChecked)
        config.findViewById<View>(R.id.radio_today)!!.performClick()
        config.findViewById<View>(R.id.confirm_button)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(config).resultCode)
        assertTrue(config.isFinishing)
        // The choice is stored per widget under tasks- plus the widget id.
        assertEquals("today", prefs.getString("tasks-1", null))

        // The view is read again because confirming the choice redraws widget 1.
        root = view(1)
        assertEquals(listOf("Today", "3"), listOf(text(root, R.id.filter_type), text(root, R.id.task_counter)))
        val list = fill(root, R.id.taskList, WidgetTasksService::class.java, 1)
        assertEquals(listOf("Write release notes", "Buy coffee beans", "Add agent shortcuts"), rows(list).map { it[0] })
        tapRow(list, 0)
        // Task links point at the fixed https site, not at the stub server, and name the node in
        // the fragment.
        assertEquals("https://www.jaldedex.com/d/doc-release/#node-n-2", opened())
    }

    /**
     * The "AndroidWidget" module from the Application's packages redraws and counts the
     * legacy widgets. Logged out (no TIMEZONE from the JS side) they ask to log in.
     */
    @Test fun androidWidgetModule() {
        // Nobody is logged in here, so both widgets are expected to show their login prompt.
        TestHost.placeWidget(app, WidgetStarred::class.java, 1)
        TestHost.placeWidget(app, WidgetTasks::class.java, 2)
        val context = ReactApplicationContext(app)
        // The module is found by its name among the native modules of every registered package,
        // and single fails unless exactly one matches.
        val module = (app as ReactApplication).reactNativeHost.packages
            .flatMap { it.createNativeModules(context) }.single { it.name == "AndroidWidget" } as WidgetBridge
        val sent = shadowOf(app).broadcastIntents.size
        // An unknown widget key must send no broadcast at all, which the unchanged broadcast count
        // checks.
        module.updateWidget("widget-unknown")
        assertEquals(sent, shadowOf(app).broadcastIntents.size)

        module.updateWidget("widget-starred")
        pump()
        assertEquals(listOf("Starred", app.getString(R.string.starred_list_login)), listOf(text(view(1), R.id.appwidget_text), text(view(1), R.id.emptyText)))
        module.updateAllWidgets()
        pump()
        assertEquals(listOf("Past due", app.getString(R.string.tasks_list_login)), listOf(text(view(2), R.id.filter_type), text(view(2), R.id.emptyText)))
        // While logged out, the tasks widget's task button is disabled.
        assertFalse(view(2).findViewById<View>(R.id.btn_task)!!.isEnabled)

        val promise = PromiseImpl()
        module.getAllWidgets(promise)
        val counts = Arguments.toBundle(promise.value as WritableMap)
        // The counts reflect the placed widgets: one tasks, no recent, one starred.
        assertEquals(listOf(1, 0, 1), listOf("widget-tasks", "widget-recent", "widget-starred").map { counts.getInt(it) })
    }

    /**
     * Builds the worker directly and runs doWork synchronously. A null type gives empty input
     * data, with no widget-type key at all.
     */
    private fun runWorker(type: String?) = TestListenableWorkerBuilder.from(app, NetworkWorker::class.java)
        .setInputData(if (type == null) workDataOf() else workDataOf("widget-type" to type)).build().doWork()

    @Test fun networkWorkerFailsAndKeepsTheStoredList() {
        val server = login()
        // A stored list set up beforehand shows that a failing run leaves the earlier data
        // untouched.
        prefs.edit().putString("widget-starred", "[]").commit()
        val failure = ListenableWorker.Result.failure()
        // Each call below fails for one reason: no type, an unknown type, a bad API path, no
        // TIMEZONE for tasks, and no session cookie.
        assertEquals(failure, runWorker(null))
        assertEquals(failure, runWorker("widget-other"))
        // Appending /missing sends the starred request to a path under the stub server, so that
        // fetch fails.
        TestHost.setApiSetting(app, server.url + "/missing")
        assertEquals(failure, runWorker("widget-starred"))
        TestHost.setApiSetting(app, server.url)
        prefs.edit().remove("TIMEZONE").commit()
        assertEquals(failure, runWorker("widget-tasks"))
        CookieManager.getInstance().removeAllCookies(null)
        assertEquals(failure, runWorker("widget-starred"))
        assertEquals("[]", prefs.getString("widget-starred", null))
        assertFalse(prefs.contains("widget-tasks"))
    }

    /** The task groups follow the dates of the stored TIMEZONE, not the device's. */
    @Test fun taskDatesFollowTheStoredTimezone() {
        // Pago_Pago runs 25 hours behind Kiritimati, so the stored zone's date is one or two days
        // ahead of the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"))
        login()
        prefs.edit().putString("TIMEZONE", "Pacific/Kiritimati").commit()
        assertEquals(ListenableWorker.Result.success(), runWorker("widget-tasks"))
        val ahead = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.now(ZoneId.of("Pacific/Kiritimati")))
        // The open tasks assigned to the user end on these days from the device's today.
        val pastDue = listOf(-4, -3, -1, 0, 0, 0, 1, 6, 10).count { it < ahead }
        assertEquals(pastDue, JSONObject(prefs.getString("widget-tasks", null)!!).getJSONObject("pastDue").getInt("totalCount"))
    }

    @Test fun trimmingFillsDefaultsAndStopsAtABrokenItem() {
        // Paths in the payload are prefixed with this base, as the expected path values show.
        val services = WidgetUpdateServices(app, "http://h")
        // The first node is complete. Its updated_at of x still yields Updated recently. The
        // second has only a view path, so it gets the Untitled title, the view path and zero
        // stats. The third, whose info is empty, ends the list, so neither it nor the fourth is
        // stored.
        services.updateStarred("""{"data":{"starredProjects":{"edges":[{"node":{"view_path":"/v1","edit_path":"/e1",
            "updated_at":"x","info":{"title":"One","stats":{"totalCount":4,"completedCount":1}}}}, {"node":{"view_path":"/v2"}},
            {"node":{"view_path":"/v3","info":{}}}, {"node":{"view_path":"/v4"}}]}}}""")
        assertEquals(JSONArray("""[{"title":"One","path":"http://h/e1","updated":"Updated recently","avatar":"","color":"#fc8d8c",
            "stats":{"totalCount":4,"completedCount":1}}, {"title":"Untitled","path":"http://h/v2","updated":"Updated recently",
            "avatar":"","color":"#fc8d8c","stats":{"totalCount":0,"completedCount":0}}]""").toString(), prefs.getString("widget-starred", null))

        val group = """{"totalCount":1,"edges":[{"node":{"node_id":"n","document_id":"d","text_string":"T","end":{"date":"2024-03-05"}}}]}"""
        // This payload lacks the noDate group, and the test expects nothing to be stored for it.
        services.updateTasks("""{"data":{"pastDue":$group,"today":$group,"upcoming":$group}}""")
        assertFalse(prefs.contains("widget-tasks"))
        // Trace: pastDue has no edges and becomes an empty list. The upcoming node's null end
        // gives a task with empty strings. noDate's date of March does not parse, leaving noDate
        // at count 0 with no tasks. The today date 2024-03-05 shows as Mar 05.
        services.updateTasks("""{"data":{"pastDue":{"totalCount":0},"today":$group,"upcoming":{"totalCount":1,"edges":[{"node":{"end":null}}]},
            "noDate":{"totalCount":1,"edges":[{"node":{"end":{"date":"March"}}}]}}}""")
        assertEquals(JSONObject("""{"pastDue":{"totalCount":0,"tasks":[]},
            "today":{"totalCount":1,"tasks":[{"end":"Mar 05","nodeId":"n","documentId":"d","textString":"T","completed":false}]},
            "upcoming":{"totalCount":1,"tasks":[{"end":"","nodeId":"","documentId":"","textString":"","completed":false}]},
            "noDate":{"totalCount":0,"tasks":[]}}""").toString(), prefs.getString("widget-tasks", null))
    }

    @Test fun timeAgoThresholds() {
        // Seconds in a minute, an hour and a day.
        val (m, h, d) = listOf(60L, 3600L, 86400L)
        // Seconds ago, a few seconds either side of each threshold.
        val cases = listOf(42L to "a few seconds ago", 46L to "a minute ago", 87L to "a minute ago", 150L to "2 minutes ago",
            44 * m - 5 to "43 minutes ago", 44 * m + 5 to "an hour ago", 89 * m + 5 to "2 hours ago", 21 * h - 5 to "21 hours ago",
            21 * h + 5 to "a day ago", 35 * h + 5 to "2 days ago", 25 * d - 5 to "25 days ago", 25 * d + 5 to "a month ago",
            45 * d + 5 to "2 months ago", 319 * d - 5 to "11 months ago", 319 * d + 5 to "a year ago", 547 * d + 5 to "2 years ago",
            800 * d to "3 years ago")
        // Produces updated_at in UTC ISO form with milliseconds, for example
        // 2024-03-05T10:00:00.000Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        // Each case's updated_at is now minus its seconds, so the few seconds the test takes to
        // run stay well inside each 5-second margin.
        val edges = cases.joinToString(",") { """{"node":{"view_path":"/p","updated_at":"${format.format(Date(now - it.first * 1000))}"}}""" }
        WidgetUpdateServices(app, "").updateRecent("""{"data":{"recentProjects":{"edges":[$edges]}}}""")
        val stored = JSONArray(prefs.getString("widget-recent", null)!!)
        // Stored items keep the payload's order, so each updated text lines up with its case.
        assertEquals(cases.map { it.second }, (0 until stored.length()).map { stored.getJSONObject(it).getString("updated") })
    }
}
