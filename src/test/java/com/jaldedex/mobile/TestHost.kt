package com.jaldedex.mobile

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.jaldedex.stubapi.ApiServer
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone

/** What the tests play of the app's hosts: the JS side after login, the launcher, WorkManager. */
object TestHost {

    /** Starts the stub API and leaves the API setting, the session cookie and TIMEZONE as the JS side does. */
    fun login(context: Context): ApiServer {
        // Cleared before anything asks the provider for a URI, so its roots are read again from
        // this test's data directory.
        forgetFileProviderRoots()
        val server = ApiServer().apply { start() }
        setApiSetting(context, server.url)
        // The cookie is set for the stub's URL, so requests to the stub go out logged in.
        CookieManager.getInstance().setCookie(server.url, "session=test")
        // commit() writes synchronously, so TIMEZONE is stored before login returns and code run
        // right after can read it.
        context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE).edit()
            .putString("TIMEZONE", TimeZone.getDefault().id).commit()
        return server
    }

    /** Leaves the API URL in AsyncStorage, where the JS side keeps it. */
    fun setApiSetting(context: Context, url: String) {
        val values = ContentValues().apply {
            put("key", "@@jaldedex/API_SETTING")
            put("value", url)
        }
        // CONFLICT_REPLACE overwrites the row for this key, so a second login leaves the newest
        // URL and does not fail on the existing one.
        ReactDatabaseSupplier.getInstance(context).writableDatabase
            .insertWithOnConflict("catalystLocalStorage", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** FileProvider keeps each authority's roots statically, from the first test's data directory. */
    fun forgetFileProviderRoots() {
        // Clearing the whole private map drops the cached roots of every authority, and the next
        // getUriForFile reads them again.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** A WorkManager that runs enqueued work at once on the calling thread. */
    fun initWorkManager(context: Context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** Places a widget of the receiver as a launcher does and returns its id. */
    fun placeWidget(context: Context, receiver: Class<*>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(id, info)
        return id
    }

    /**
     * Runs the main looper. Robolectric runs it also while it first makes a RemoteViews widget's
     * view (to start the list's service), so a broadcast queued to the same provider runs inside
     * the one being handled, which then throws as it finishes: that throw is passed over.
     */
    fun pump() {
        try {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks()
        } catch (e: IllegalStateException) {
            // Any other IllegalStateException still fails the test.
            if (e.message != "Broadcast already finished") throw e
            // Runs the looper again for the tasks still queued behind the throw; each further
            // throw of this kind repeats this.
            pump()
        }
    }

    /** Runs the main looper's tasks, with short sleeps, until the condition holds or time runs out. */
    fun pumpUntil(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            pump()
            if (condition()) return true
            // The sleep lets work on other threads, such as the stub server's replies, move on
            // between pumps.
            Thread.sleep(50)
        }
        // One last check after the deadline counts a condition met during the final sleep.
        return condition()
    }

    /** The view and every view below it, in order. */
    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
