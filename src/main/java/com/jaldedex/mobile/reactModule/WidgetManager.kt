/*
 * Lets JS refresh home-screen widgets by name and query how many instances of each widget are
 * placed. updateWidget maps three widget names to worker enqueues, choosing the Glance workers on
 * Android 12 (API 31, S) and above and the compat RemoteViews workers below that. getAllWidgets
 * counts placed widgets through AppWidgetManager and resolves a map keyed by the same three names.
 * Unknown names are only logged, and no method reports failure to JS.
 */
package com.jaldedex.mobile.reactModule

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.jaldedex.mobile.ui.appWidgets.glance.shortcuts.ShortcutsAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.glance.shortcuts.ShortcutsWorker
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.CompleteTaskWorker
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksWorker
import com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceWorker
import com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksCompatWorker
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceAppWidgetReceiver
import com.jaldedex.mobile.ui.appWidgets.remoteViews.workspace.WorkspaceCompatWorker

class WidgetManager(mContext: ReactApplicationContext) : ReactContextBaseJavaModule(mContext) {

  /**
   * Copy of the constructor context, assigned in init. The workers and AppWidgetManager are given
   * this context.
   */
  var mContext: ReactApplicationContext

  init {
    this.mContext = mContext
  }

  override fun getName(): String {
    return "WidgetManager"
  }

  @ReactMethod
  fun updateWidget(widgetName: String) {
    // Names must match exactly and are the same keys that getAllWidgets returns.
    when (widgetName) {
      "widget-shortcuts" -> {
        // The shortcuts widget is refreshed only on API 31 and above. Below that, the call only
        // logs a warning and enqueues nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          ShortcutsWorker.enqueue(mContext, true)
        } else {
          Log.w("${this.name} updateWidget", "$widgetName does not need to be updated")
        }
      }

      "widget-workspace" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          WorkspaceWorker.enqueue(mContext, true)
        } else {
          WorkspaceCompatWorker.enqueue(mContext, true)
        }
      }

      "widget-tasks" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          TasksWorker.enqueue(mContext, true)
        } else {
          TasksCompatWorker.enqueue(mContext, true)
        }
        // Runs after the tasks refresh on both API levels and cancels CompleteTaskWorker's
        // periodic work.
        CompleteTaskWorker.cancelPeriodicWorker(mContext)
      }

      else -> Log.e("${this.name} updateWidget", "$widgetName is invalid")
    }
  }

  @ReactMethod
  fun getAllWidgets(promise: Promise) {
    // The map is resolved once all counts are filled in, and the promise is never rejected.
    val resultMap: WritableMap = Arguments.createMap()
    val widgetManager = AppWidgetManager.getInstance(mContext)
    // The shortcuts count always uses the Glance ShortcutsAppWidgetReceiver, whatever the API
    // level. If no widgets are placed, getAppWidgetIds gives an empty array and the count is 0.
    val widgetShortcutCount = widgetManager.getAppWidgetIds(
      ComponentName(
        /* packageContext = */ mContext,
        /* cls = */ ShortcutsAppWidgetReceiver::class.java
      )
    ).size

    // Both counts are declared without values, and each branch below assigns each of them exactly
    // once.
    val widgetTasksCount: Int
    val widgetWorkspaceCount: Int

    // Tasks and workspace counts come from the Glance receivers on API 31+ and the RemoteViews
    // receivers below, the ones the manifest enables and updateWidget refreshes on each side.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      widgetTasksCount = widgetManager.getAppWidgetIds(
        ComponentName(
          /* packageContext = */ mContext,
          /* cls = */ TasksAppWidgetReceiver::class.java
        )
      ).size
      // The full name is needed because the imported WorkspaceAppWidgetReceiver is the RemoteViews
      // class.
      widgetWorkspaceCount = widgetManager.getAppWidgetIds(
        ComponentName(
          /* packageContext = */ mContext,
          /* cls = */ com.jaldedex.mobile.ui.appWidgets.glance.workspace.WorkspaceAppWidgetReceiver::class.java
        )
      ).size
    } else {
      // The full name is needed because the imported TasksAppWidgetReceiver is the Glance class.
      widgetTasksCount = widgetManager.getAppWidgetIds(
        ComponentName(
          /* packageContext = */ mContext,
          /* cls = */ com.jaldedex.mobile.ui.appWidgets.remoteViews.tasks.TasksAppWidgetReceiver::class.java
        )
      ).size
      widgetWorkspaceCount = widgetManager.getAppWidgetIds(
        ComponentName(
          /* packageContext = */ mContext,
          /* cls = */ WorkspaceAppWidgetReceiver::class.java
        )
      ).size
    }

    // For example, two tasks widgets and none of the others resolve to widget-shortcuts 0,
    // widget-workspace 0 and widget-tasks 2.
    resultMap.putInt("widget-shortcuts", widgetShortcutCount)
    resultMap.putInt("widget-workspace", widgetWorkspaceCount)
    resultMap.putInt("widget-tasks", widgetTasksCount)
    promise.resolve(resultMap)
  }
}
