package com.jaldedex.mobile.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.mobile.TestHost.pump
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

/** What the RemoteViews widget tests play of the launcher and the system, beyond TestHost. */
object LauncherHost {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Delivers an app widget broadcast to the provider and runs it. It carries itself as data, as the
     * app's own updates do, else Robolectric hands it also to each receiver whose filter has the action.
     */
    fun deliver(receiver: Class<*>, action: String, extras: Bundle = Bundle()) {
        val intent = Intent(action).setComponent(ComponentName(app, receiver)).putExtras(extras)
        // The data is the intent's own URI form, so it holds the action and the component.
        app.sendBroadcast(intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))))
        pump()
    }

    /**
     * The non-null assertion fails the test when the host has no view for the id.
     */
    fun view(id: Int): View = manager.getViewFor(id)!!

    fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    /** Fills the widget's list with the rows of its RemoteViewsService, as the launcher does, and lays it out. */
    fun fill(root: View, listId: Int, service: Class<out RemoteViewsService>, id: Int): AbsListView {
        val factory = Robolectric.setupService(service)
            .onGetViewFactory(Intent(app, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // Called in the launcher's order. The adapter reads count and rows only after
        // onDataSetChanged has run.
        factory.onCreate()
        factory.onDataSetChanged()
        val list = root.findViewById<AbsListView>(listId)!!
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = factory.getViewAt(position)!!
                .apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(app, parent)
        }
        // An exact 600 by 6000 area, tall enough that the list lays out a child view for each row.
        // rows and tapRow read only laid-out children.
        root.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 600, 6000)
        return list
    }

    /** The texts of the visible text views, in order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // A nested list is skipped. Its rows are read through rows, not as text of the parent.
        view is ViewGroup && view !is AbsListView -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun rows(list: AbsListView) = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    /** Taps a row whose whole view carries the fill-in intent. */
    fun tapRow(list: AbsListView, position: Int) {
        // getChildAt(position) matches the adapter position only while the list is scrolled to its
        // top, as fill leaves it.
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
        pump()
    }

    /** The data of the next activity started, if any. */
    fun opened(): String? = shadowOf(app).nextStartedActivity?.dataString

    /** Takes a widget off the host, as the system does before it tells the provider. */
    fun remove(id: Int) {
        // The shadow keeps placed widgets in this private map. Removing the entry drops the id
        // without the provider being told.
        val field = ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
        (field.get(manager) as MutableMap<*, *>).remove(id)
    }
}
