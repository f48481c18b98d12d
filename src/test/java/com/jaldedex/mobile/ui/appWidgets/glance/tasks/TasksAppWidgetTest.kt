package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.mobile.TestHost
import com.jaldedex.stubapi.ApiServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TasksAppWidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = TestHost.login(context)
        TestHost.initWorkManager(context)
    }

    @After
    fun tearDown() = server.stop()

    private fun dump(v: View, depth: Int = 0) {
        val text = (v as? TextView)?.text
        println("  ".repeat(depth) + v.javaClass.simpleName + " id=" + v.id + " click=" + v.isClickable + " text=" + text)
        if (v is AdapterView<*>) {
            println("  ".repeat(depth) + " adapter count=" + v.adapter?.count)
            for (i in 0 until (v.adapter?.count ?: 0)) dump(v.adapter.getView(i, null, v), depth + 1)
        } else if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    fun all(x: View): List<View> = listOf(x) + ((x as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun dumpPlain(v: View, depth: Int = 0) {
        println("  ".repeat(depth) + v.javaClass.simpleName + " click=" + v.hasOnClickListeners() + " " + ((v as? TextView)?.text ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) dumpPlain(v.getChildAt(i), depth + 1)
    }

    @Test
    fun explore() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val id = TestHost.placeWidget(context, TasksAppWidgetReceiver::class.java, 7)
        context.sendBroadcast(
            Intent(context, TasksAppWidgetReceiver::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
                .setData(android.net.Uri.parse("widget:$id"))
        )
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        TestHost.pumpUntil(30_000) { manager.getViewFor(id)?.let { all(it).any { it is AdapterView<*> && (it.adapter?.count ?: 0) > 0 } } == true }
        println("ALLWORK " + androidx.work.WorkManager.getInstance(context).getWorkInfos(androidx.work.WorkQuery.fromStates(*androidx.work.WorkInfo.State.values())).get().map { it.tags.toString() + it.state + it.runAttemptCount })
        println("WORK " + androidx.work.WorkManager.getInstance(context).getWorkInfosForUniqueWork("TasksWorker").get())
        println("STATE " + kotlinx.coroutines.runBlocking { androidx.glance.appwidget.state.getAppWidgetState(context, TasksInfoStateDefinition, androidx.glance.appwidget.GlanceAppWidgetManager(context).getGlanceIdBy(id)) })
        val v = manager.getViewFor(id)
        v?.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        v?.layout(0, 0, 600, 900)

        val views = all(v!!)
        views.filterIsInstance<android.widget.ListView>().forEach { println("LIST children=" + it.childCount + " tag=" + it.tag) }
        val radio = views.filterIsInstance<android.widget.CompoundButton>().first { it.text.toString() == "Draft the Q3 goals" }
        println("RADIO " + radio.javaClass + " checked=" + radio.isChecked + " parent=" + radio.parent)
        radio.performClick()
        TestHost.pumpUntil(8_000) { false }
        println("STATE2 " + kotlinx.coroutines.runBlocking { androidx.glance.appwidget.state.getAppWidgetState(context, TasksInfoStateDefinition, androidx.glance.appwidget.GlanceAppWidgetManager(context).getGlanceIdBy(id)) })
        println("WORK2 " + androidx.work.WorkManager.getInstance(context).getWorkInfosByTag(androidx.glance.appwidget.GlanceAppWidgetManager(context).getGlanceIdBy(id).toString()).get())
        var p: View = radio
        while (!p.hasOnClickListeners() && p.parent is View) p = p.parent as View
        println("ROW " + p)
        p.performClick()
        TestHost.pumpUntil(3_000) { false }
        println("STARTED " + shadowOf(context).nextStartedActivity)
        views.first { it.contentDescription?.toString() == "Add a Task" }.performClick()
        TestHost.pumpUntil(3_000) { false }
        println("STARTED " + shadowOf(context).nextStartedActivity)
    }
}
