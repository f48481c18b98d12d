package com.jaldedex.mobile

import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.WorkInfo
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.jaldedex.mobile.reactModule.WidgetManager
import com.jaldedex.mobile.ui.appWidgets.glance.shortcuts.ShortcutsAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceAppWidgetReceiver
import com.jaldedex.mobile.widget.WidgetBridge
import com.jaldedex.mobile.widget.WidgetRecent
import com.jaldedex.mobile.widget.WidgetRecentService
import com.jaldedex.mobile.widget.WidgetStarred
import com.jaldedex.mobile.widget.WidgetStarredService
import com.jaldedex.mobile.widget.WidgetTasks
import com.jaldedex.mobile.widget.WidgetTasksService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAppWidgetManager
import java.io.File

/**
 * The app's start, not a test: surefire's default run skips this class. `mvn -B test -Dtest=AppStart`
 * boots the Application from the manifest against the stub API, places each widget the manifest
 * offers on SDK 35 as a launcher does, saves its picture under target/start/ and prints its text,
 * then plays the React Native host: lists the packages' modules and asks for the widget counts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val manager = AppWidgetManager.getInstance(app)

    /** A widget kind: its receiver, the size (dp) it is placed at, the service of its rows if any. */
    private class Kind(val name: String, val receiver: Class<*>, val w: Int, val h: Int, val rows: Class<out RemoteViewsService>? = null)

    /**
     * A widget's id is its position here plus one. place, runWork and show all rely on that same
     * order.
     */
    private val kinds = listOf(
        Kind("starred", WidgetStarred::class.java, 320, 360, WidgetStarredService::class.java),
        Kind("recent", WidgetRecent::class.java, 320, 360, WidgetRecentService::class.java),
        Kind("tasks", WidgetTasks::class.java, 320, 360, WidgetTasksService::class.java),
        Kind("glance-tasks", TasksAppWidgetReceiver::class.java, 320, 400),
        Kind("glance-workspace", WorkspaceAppWidgetReceiver::class.java, 320, 400),
        Kind("glance-shortcuts", ShortcutsAppWidgetReceiver::class.java, 360, 110),
    )

    @Test
    fun start() {
        val server = TestHost.login(app)
        // WorkManager is set up before any widget is placed, so the work their UPDATE broadcasts
        // enqueue lands in the test WorkManager.
        TestHost.initWorkManager(app)
        println("API stand-in at ${server.url}")
        try {
            // All widgets are placed before any work runs, and all are drawn only after the text
            // settles.
            kinds.forEachIndexed { i, kind -> place(kind, i + 1) }
            runWork()
            kinds.forEachIndexed { i, kind -> show(kind, i + 1) }
            reactHost()
        } finally {
            // The server stops even if placing, drawing or the host step throws.
            server.stop()
        }
    }

    /** As a launcher: binds the widget, gives it its size, then sends ENABLED and UPDATE to its receiver. */
    private fun place(kind: Kind, id: Int) {
        TestHost.placeWidget(app, kind.receiver, id)
        // Min and max are equal, so every size the receiver reads is kind.w by kind.h dp.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, kind.w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, kind.w)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, kind.h)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, kind.h)
            // The size list is what the platform reports from API 31 for sized layouts.
            putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(kind.w.toFloat(), kind.h.toFloat())))
        })
        val cn = ComponentName(app, kind.receiver)
        // ENABLED comes first, as on a launcher's first placement, then UPDATE for this id.
        for (action in listOf(AppWidgetManager.ACTION_APPWIDGET_ENABLED, AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            // The data keeps Robolectric from also delivering it to every receiver whose filter has the action.
            app.sendBroadcast(Intent(action, Uri.parse("widget:$id")).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
            // Each broadcast is fully handled before the next one is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** As the system: meets the enqueued work's constraints and runs it until the widgets' text settles. */
    private fun runWork() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        var last = ""
        var stable = 0
        // Constraints are met again on every pass, because work enqueued by earlier work starts
        // out ENQUEUED. The wait is capped at 60 seconds.
        TestHost.pumpUntil(60_000) {
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
                .forEach { driver.setAllConstraintsMet(it.id) }
            // Ids run from 1 to kinds.size in order. A widget with no view yet adds an empty part.
            val now = kinds.indices.joinToString("|") { i -> shadowOf(manager).getViewFor(i + 1)?.let(::texts).orEmpty() }
            stable = if (now == last) stable + 1 else 0
            last = now
            // The loop ends only after 41 passes in a row with unchanged text, so a short pause
            // between refreshes does not end it early.
            stable > 40
        }
    }

    /** Draws the widget as the launcher shows it (with its list rows) into target/start/NAME.png and prints its text. */
    private fun show(kind: Kind, id: Int) {
        // A widget with no RemoteViews prints "no view" and is skipped.
        val view = hostView(id, SizeF(kind.w.toFloat(), kind.h.toFloat())) ?: return println("${kind.name}: no view")
        kind.rows?.let { service -> fillRows(view, service, id) }
        // Example: 320 by 360 dp at density 2.0 gives a 640 by 720 pixel bitmap.
        val density = app.resources.displayMetrics.density
        val w = (kind.w * density).toInt()
        val h = (kind.h * density).toInt()
        // EXACTLY on both axes, so the view fills the whole widget size.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start/${kind.name}.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${kind.name} widget ($file): ${texts(view)}")
    }

    /** The widget's last RemoteViews applied at its size, as the launcher's host view does (getViewFor takes the smallest of sized ones). */
    private fun hostView(id: Int, size: SizeF): View? {
        // These are private Robolectric fields, so getDeclaredField throws if they are renamed.
        val info = (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(shadowOf(manager)) as Map<*, *>)[id] ?: return null
        val views = info.javaClass.getDeclaredField("lastRemoteViews").apply { isAccessible = true }.get(info) as RemoteViews?
        return views?.apply(app, AppWidgetHostView(app), null, size)
    }

    /** The rows a launcher gets from the widget's RemoteViewsService, set on its list. */
    private fun fillRows(view: View, service: Class<out RemoteViewsService>, id: Int) {
        val list = findList(view) ?: return
        val factory = Robolectric.setupService(service)
            .onGetViewFactory(Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // onCreate and then onDataSetChanged must both run before count and rows are read.
        factory.onCreate()
        factory.onDataSetChanged()
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = factory.getItemId(position)
            // Each row is applied fresh, and convertView is ignored.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                factory.getViewAt(position).apply(app, parent)
        }
    }

    /** As the React Native host: the Application's packages, their modules and view managers, and the widget counts. */
    private fun reactHost() {
        val context = ReactApplicationContext(app)
        // These are the same packages, in the same order, as the app's own host uses.
        val modules = (app as ReactApplication).reactNativeHost.packages.flatMap { p ->
            val modules = p.createNativeModules(context)
            println("package ${p.javaClass.name}")
            modules.forEach { println("  native module: ${it.name} (${it.javaClass.name})") }
            p.createViewManagers(context).forEach { println("  view manager: ${it.name} (${it.javaClass.name})") }
            modules
        }
        for (module in modules) {
            val promise = PromiseImpl()
            // Only the two widget modules are asked. promise.value is read straight after the call
            // returns.
            when (module) {
                is WidgetManager -> module.getAllWidgets(promise)
                is WidgetBridge -> module.getAllWidgets(promise)
                else -> continue
            }
            // A non-map value or an unresolved promise fails this cast.
            val result = Arguments.toBundle(promise.value as WritableMap)
            println("${module.name}.getAllWidgets() resolved: " + result.keySet().joinToString { "$it=${result.get(it)}" })
        }
    }

    private fun findList(view: View): AbsListView? = when (view) {
        is AbsListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** The text of the shown TextViews, in layout order. */
    private fun texts(view: View): String = when {
        // Hidden subtrees add nothing, so invisible or gone views are not printed.
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString()
        // Blank parts are dropped before joining, so no empty separators appear.
        view is ViewGroup -> (0 until view.childCount).map { texts(view.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }
}
