/*
 * Robolectric tests that build the native modules and view managers the way the React Native host
 * does, from the Application's package list with one ReactApplicationContext, and call them as
 * JavaScript would. setUp initialises WorkManager before making the modules, since the widget
 * tests read its unique work. Creating the modules already sets the dynamic shortcuts, as one test
 * checks. Other tests cover widget counts and refresh work, shortcut pinning, the call screen, the
 * dropdown picker, printing through ReactNativeShade, and the client React Native networking gets.
 */
package com.jaldedex.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.uimanager.ThemedReactContext
import com.jaldedex.mobile.reactModule.WidgetManager
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.CompleteTaskWorker
import com.jaldedex.reactnativeshade.ReactNativeShadeModule
import com.sun.net.httpserver.HttpServer
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration
import com.jaldedex.mobile.ui.appWidgets.glance.shortcuts.ShortcutsAppWidgetReceiver as GlanceShortcuts
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksAppWidgetReceiver as GlanceTasks
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceAppWidgetReceiver as GlanceWorkspace
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver as CompatTasks
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceAppWidgetReceiver as CompatWorkspace

/** The native modules and view manager as the React Native host makes and calls them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeModulesTest {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    /**
     * One context is shared by every module of a test; the shade tests set its current activity.
     */
    private val ctx = ReactApplicationContext(app)
    private lateinit var modules: List<NativeModule>

    @Before
    fun setUp() {
        TestHost.initWorkManager(app)
        // Modules are made again for each test in the packages' order, so ShortcutMenu and then
        // ShortcutManager have already run when a test begins.
        modules = (app as ReactApplication).reactNativeHost.packages.flatMap { it.createNativeModules(ctx) }
    }

    /** The module JS finds under this name. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> module(name: String) = modules.single { it.name == name } as T

    /**
     * Builds the ReadableMap JavaScript would pass. Values that are not a String, Boolean or
     * ReadableMap match no branch and are dropped.
     */
    private fun map(vararg pairs: Pair<String, Any>) = Arguments.createMap().apply {
        pairs.forEach { (k, v) ->
            when (v) {
                is String -> putString(k, v)
                is Boolean -> putBoolean(k, v)
                is ReadableMap -> putMap(k, v)
            }
        }
    }

    /**
     * Returns all work ever enqueued under the unique name, in any state, and an empty list if the
     * name was never used.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** What getAllWidgets resolves, as a map. */
    private fun counts(widgets: WidgetManager) =
        Arguments.toBundle(PromiseImpl().also { widgets.getAllWidgets(it) }.value as ReadableMap)!!.let { b ->
            b.keySet().associateWith { b.getInt(it) }
        }

    /**
     * The system ShortcutManager, not the module of the same name, which the tests refer to by its
     * full class name.
     */
    private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)!!

    // From API 31 the Glance workers refresh and the Glance receivers are counted.
    @Test
    fun widgetManagerDrivesAndCountsTheGlanceWidgets() {
        val widgets = module<WidgetManager>("WidgetManager")
        TestHost.placeWidget(app, GlanceShortcuts::class.java, 1)
        TestHost.placeWidget(app, GlanceShortcuts::class.java, 2)
        TestHost.placeWidget(app, GlanceWorkspace::class.java, 3)
        TestHost.placeWidget(app, GlanceTasks::class.java, 4)
        // Counts are per widget kind: the two shortcut widgets at ids 1 and 2 give
        // widget-shortcuts 2.
        assertEquals(mapOf("widget-shortcuts" to 2, "widget-workspace" to 1, "widget-tasks" to 1), counts(widgets))

        // Each kind's update enqueues unique work under its worker's name, one entry each. The
        // RemoteViews workers' names stay unused at this API level.
        listOf("widget-shortcuts", "widget-workspace", "widget-tasks").forEach { widgets.updateWidget(it) }
        listOf("ShortcutsWorker", "WorkspaceWorker", "TasksWorker").forEach { assertEquals(it, 1, work(it).size) }
        assertTrue(work("WorkspaceCompatWorker").isEmpty() && work("TasksCompatWorker").isEmpty())
    }

    // Below API 31, the RemoteViews twins are refreshed and counted, shortcuts need nothing.
    @Test
    fun widgetManagerBelowApi31UsesTheRemoteViewsWidgets() {
        val sdk = Build.VERSION.SDK_INT
        // Lowering the static SDK_INT field makes the module take its pre-31 branch. finally
        // restores it so later tests in the same process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            val widgets = module<WidgetManager>("WidgetManager")
            TestHost.placeWidget(app, CompatWorkspace::class.java, 1)
            TestHost.placeWidget(app, CompatWorkspace::class.java, 2)
            TestHost.placeWidget(app, CompatTasks::class.java, 3)
            TestHost.placeWidget(app, GlanceTasks::class.java, 4)
            // At level 30 only the RemoteViews receivers are counted. The Glance tasks widget at
            // id 4 is left out, so tasks is 1, and shortcuts reports 0.
            assertEquals(mapOf("widget-shortcuts" to 0, "widget-workspace" to 2, "widget-tasks" to 1), counts(widgets))

            listOf("widget-shortcuts", "widget-workspace", "widget-tasks").forEach { widgets.updateWidget(it) }
            assertEquals(1, work("WorkspaceCompatWorker").size)
            assertEquals(1, work("TasksCompatWorker").size)
            // None of the Glance worker names is used below 31, including the shortcuts one.
            listOf("ShortcutsWorker", "WorkspaceWorker", "TasksWorker").forEach { assertTrue(it, work(it).isEmpty()) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    // A tasks refresh cancels the work under CompleteTaskWorker's name; an unknown name is only logged.
    @Test
    fun widgetManagerTasksRefreshCancelsCompleteTaskWorkAndUnknownNamesAreLogged() {
        val widgets = module<WidgetManager>("WidgetManager")
        val wm = WorkManager.getInstance(app)
        // A one-day initial delay keeps the work enqueued, so the test sees cancellation and not a
        // finished run.
        wm.enqueueUniqueWork(
            "CompleteTaskWorker", ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<CompleteTaskWorker>().setInitialDelay(Duration.ofDays(1)).build()
        )
        widgets.updateWidget("widget-tasks")
        // Cancelled work stays queryable under its unique name with state CANCELLED.
        assertEquals(WorkInfo.State.CANCELLED, work("CompleteTaskWorker").single().state)

        widgets.updateWidget("widget-starred")
        // The unknown name leaves only this log entry under the tag, and no refresh work follows,
        // as the next line checks.
        assertTrue(ShadowLog.getLogsForTag("WidgetManager updateWidget").any { it.msg == "widget-starred is invalid" })
        listOf("ShortcutsWorker", "WorkspaceWorker").forEach { assertTrue(it, work(it).isEmpty()) }
    }

    // The host's creation of ShortcutMenu then ShortcutManager leaves the four launcher shortcuts.
    @Test
    fun shortcutModulesSetTheDynamicShortcutsWhenCreated() {
        // After setUp the system holds four dynamic shortcuts, each id mapped to its deep link.
        assertEquals(
            mapOf(
                "star" to "jaldedex://navigate/starred", "recent" to "jaldedex://navigate/recent",
                "tasks" to "jaldedex://navigate/my-tasks", "quickadd" to "jaldedex://navigate/quick-add"
            ),
            shortcuts.dynamicShortcuts.associate { it.id to it.intent!!.data.toString() }
        )
        // ShortcutMenu on its own replaces the set with its three.
        ShortcutMenu(ctx)
        // The new ShortcutMenu drops quickadd: setting its three replaces the list instead of
        // adding to it.
        assertEquals(
            mapOf("star" to "Starred", "recent" to "Recent", "tasks" to "My Tasks"),
            shortcuts.dynamicShortcuts.associate { it.id to it.longLabel.toString() }
        )
    }

    /**
     * ShortcutInfo.getIcon is not public API, so it is called through ReflectionHelpers.
     */
    private fun ShortcutInfo.icon() = ReflectionHelpers.callInstanceMethod<Icon>(this, "getIcon")

    // Pinning a project and an agent when the launcher supports it.
    @Test
    fun shortcutManagerPinsProjectAndAgent() {
        val manager = module<com.jaldedex.mobile.reactModule.ShortcutManager>("ShortcutManager")
        // The shadow decides what the launcher reports, and the promise resolves with that
        // Boolean.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true)
        val supported = PromiseImpl().also { manager.isRequestPinShortcutSupported(it) }
        assertEquals(true, supported.value)

        manager.pinProject("Roadmap", "jaldedex://navigate/project/p1")
        manager.pinAgent("Helper", "\uD83E\uDD16", "jaldedex://navigate/agent/a1")
        // Both pin calls use the deep link as the shortcut id, so pinned shortcuts are looked up
        // by link.
        val pinned = shortcuts.pinnedShortcuts.associateBy { it.id }
        val project = pinned.getValue("jaldedex://navigate/project/p1")
        assertEquals("Roadmap", project.shortLabel)
        assertEquals(Uri.parse("jaldedex://navigate/project/p1"), project.intent!!.data)
        // A project pins with a drawable resource icon, while an agent's emoji is drawn into a
        // bitmap.
        assertEquals(R.drawable.ic_shortcut_project, project.icon().resId)
        val agent = pinned.getValue("jaldedex://navigate/agent/a1")
        assertEquals("Helper", agent.shortLabel)
        val emoji = agent.icon().bitmap
        // The bitmap must be over 16 px each way and must differ from a new, empty bitmap of the
        // same size and config, which proves something was drawn.
        assertTrue(emoji.width > 16 && emoji.height > 16)
        assertFalse(emoji.sameAs(Bitmap.createBitmap(emoji.width, emoji.height, emoji.config!!)))
    }

    // A launcher without pinning gets false and no shortcut.
    @Test
    fun shortcutManagerPinsNothingWhenUnsupported() {
        val manager = module<com.jaldedex.mobile.reactModule.ShortcutManager>("ShortcutManager")
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false)
        assertEquals(false, PromiseImpl().also { manager.isRequestPinShortcutSupported(it) }.value)
        manager.pinProject("Roadmap", "jaldedex://navigate/project/p1")
        manager.pinAgent("Helper", "x", "jaldedex://navigate/agent/a1")
        // With pinning unsupported, neither pin call adds a shortcut.
        assertTrue(shortcuts.pinnedShortcuts.isEmpty())
    }

    // startCall opens the call screen with the call's extras.
    @Test
    fun jitsiManagerStartsTheCall() {
        val jitsi = module<JitsiManager>("JitsiManager")
        // Nested maps arrive as Bundle extras and strings as string extras, as the asserts below
        // read them.
        jitsi.startCall(
            map(
                "config" to map("startWithAudioMuted" to true),
                "settings" to map("displayName" to "Ann"),
                "room" to "standup",
                "serverURL" to "https://meet.example.org"
            )
        )
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(JitsiActivity::class.java.name, intent.component!!.className)
        // The start goes through the application and not an activity, which Android only allows
        // with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals("https://meet.example.org", intent.getStringExtra("serverURL"))
        assertTrue(intent.getBundleExtra("config")!!.getBoolean("startWithAudioMuted"))
        assertEquals("Ann", intent.getBundleExtra("settings")!!.getString("displayName"))
        // setup runs JitsiActivity.onCreate, which joins with the extras; afterwards the activity
        // title equals the room.
        val activity = Robolectric.buildActivity(JitsiActivity::class.java, intent).setup().get()
        assertEquals("standup", activity.title)
    }

    // The DropdownPicker view manager makes a picker that opens as a dropdown.
    @Test
    fun dropdownPickerOpensAsDropdown() {
        val managers = (app as ReactApplication).reactNativeHost.packages.flatMap { it.createViewManagers(ctx) }
        // Looked up by the name JavaScript uses, across every package's view managers.
        val manager = managers.single { it.name == "DropdownPicker" } as ReactDropdownPickerManager
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val picker = manager.createViewInstance(ThemedReactContext(activity))
        picker.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, listOf("One", "Two"))
        activity.setContentView(FrameLayout(activity).apply { addView(picker) })
        // Idling lets the picker attach and lay out before the click.
        ShadowLooper.idleMainLooper()
        picker.performClick()
        // A dropdown-mode Spinner opens a ListPopupWindow, so no dialog may exist while the popup
        // shows.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing)
    }

    /**
     * The shade adds its WebView as the first child of the activity's content frame.
     */
    private fun hiddenWebView(activity: Activity) = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as WebView

    // A good URL loads in a hidden WebView in the current activity, and the loaded page goes to printing.
    // Robolectric's WebView makes no print adapter (and there is no print service), which ends the run there.
    @Test
    fun shadePrintsTheLoadedPage() {
        val shade = module<ReactNativeShadeModule>("ReactNativeShade")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ctx.setCurrentActivity(activity)
        val url = "https://example.org/report"
        shade.print(map("url" to url, "jobName" to "Report"), PromiseImpl())
        ShadowLooper.idleMainLooper()
        val webView = hiddenWebView(activity)
        // Zero width keeps the WebView out of sight while it loads.
        assertEquals(0, webView.layoutParams.width)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The RNShade JavaScript interface only appears when waitForWindowPrint is set, as the
        // next test shows.
        assertNull(shadowOf(webView).getJavascriptInterface("RNShade"))
        // onPageFinished goes on to printing. The exception about the missing print adapter shows
        // that the print path was reached.
        val end = runCatching { shadowOf(webView).webViewClient.onPageFinished(webView, url) }.exceptionOrNull()
        assertTrue(end?.message.orEmpty().startsWith("createPrintDocumentAdapter"))
    }

    // Missing or malformed URLs and no activity are rejected; an HTTP error on the page itself rejects,
    // one on a sub-resource does not; waitForWindowPrint leaves printing to the page's window.print.
    @Test
    fun shadeRejectsBadInputAndWaitsForThePage() {
        val shade = module<ReactNativeShadeModule>("ReactNativeShade")
        fun print(vararg pairs: Pair<String, Any>) = PromiseImpl().also { shade.print(map(*pairs), it) }
        // An empty map rejects with the module's NAME as code and a non-URL with ERROR_CODE_URL. A
        // valid URL with no current activity rejects with that message.
        assertEquals(ReactNativeShadeModule.NAME, print().code)
        assertEquals(ReactNativeShadeModule.ERROR_CODE_URL, print("url" to "not a url").code)
        assertEquals("currentActivity is null", print("url" to "https://example.org/a").message)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ctx.setCurrentActivity(activity)
        val url = "https://example.org/report"
        val promise = print("url" to url, "waitForWindowPrint" to true)
        ShadowLooper.idleMainLooper()
        val webView = hiddenWebView(activity)
        val client = shadowOf(webView).webViewClient
        // With waitForWindowPrint, page start injects script that calls RNShade.print() and
        // registers that interface.
        client.onPageStarted(webView, url, null)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("RNShade.print()"))
        assertNotNull(shadowOf(webView).getJavascriptInterface("RNShade"))
        client.onPageFinished(webView, url) // would end in the print path, as above, if it printed

        fun request(u: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u)
            // Only the page's own URL counts as the main frame, and that is what separates the two
            // errors below.
            override fun isForMainFrame() = u == url
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        fun response(code: Int) = WebResourceResponse("text/html", "utf-8", code, "Error", emptyMap(), null)
        // A 404 on a sub-resource leaves the promise pending.
        client.onReceivedHttpError(webView, request("https://example.org/logo.png"), response(404))
        assertFalse(promise.isSettled)
        // A 500 on the main frame rejects with ERROR_CODE_WEBVIEW and a message naming the status
        // and URL, then destroys the WebView.
        client.onReceivedHttpError(webView, request(url), response(500))
        assertEquals(ReactNativeShadeModule.ERROR_CODE_WEBVIEW, promise.code)
        assertEquals("Request Error: HTTP 500 $url", promise.message)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    // React Native networking's client sends the app's User-Agent and reaches the name's IPv4 address.
    @Test
    fun networkingClientSendsUserAgentOverIpv4() {
        var agent: String? = null
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Records the User-Agent received and answers 204; a length of -1 tells HttpServer
            // there is no body.
            createContext("/") { ex -> agent = ex.requestHeaders.getFirst("User-Agent"); ex.sendResponseHeaders(204, -1); ex.close() }
            start()
        }
        try {
            val connects = mutableListOf<InetSocketAddress>()
            // createClient builds through the factory set in MainApplication.onCreate. The added
            // listener records each address a connection is attempted to.
            val client = OkHttpClientProvider.createClient().newBuilder().eventListener(object : EventListener() {
                override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
                    connects += inetSocketAddress
                }
            }).build()
            // Using the name localhost sends the request through the client's DNS resolver and not
            // a literal address.
            client.newCall(Request.Builder().url("http://localhost:${server.address.port}/").build()).execute().use {
                assertEquals(204, it.code)
            }
            val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
            // Matches the format UserAgentInterceptor builds, so a change there must be made here
            // too.
            assertEquals("Jaldedex/$version (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})", agent)
            // Here localhost has no IPv6 address, so only that the client's resolver reached the IPv4 one shows.
            assertTrue(connects.first().address is Inet4Address)
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0)
        }
    }
}
