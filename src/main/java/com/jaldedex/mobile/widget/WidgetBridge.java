/*
 * Exposes home-screen widget control to React Native JavaScript. Callers can refresh one widget
 * kind by name, refresh all three kinds, or ask how many instances of each kind are placed. A
 * refresh is an explicit update broadcast to the provider class. That provider's own onReceive
 * then rebuilds every instance of its kind.
 */
package com.jaldedex.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class WidgetBridge extends ReactContextBaseJavaModule {
    /**
     * Same context handed to the base module; it is used for the widget manager, component names
     * and broadcasts.
     */
    ReactApplicationContext mContext;

    public WidgetBridge(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "AndroidWidget";
    }

    @ReactMethod
    public void updateWidget(String widgetName) {
        // Names match the keys returned by getAllWidgets. "HANDLE" and "TIMEZONE" are accepted and
        // ignored without logging, and any other name, such as "widget-foo", is only logged.
        switch (widgetName) {
            case "widget-recent":
                updateWidgetView(WidgetRecent.class);
                break;
            case "widget-starred":
                updateWidgetView(WidgetStarred.class);
                break;
            case "widget-tasks":
                updateWidgetView(WidgetTasks.class);
                break;
            case "HANDLE":
            case "TIMEZONE":
                break;
            default:
                Log.e("updateWidget", widgetName + " is invalid");
                break;
        }
    }

    @ReactMethod
    public void updateAllWidgets() {
        updateWidgetView(WidgetRecent.class);
        updateWidgetView(WidgetStarred.class);
        updateWidgetView(WidgetTasks.class);
    }

    @ReactMethod
    public void getAllWidgets(final Promise promise) {
        // Resolves a map of placed-instance counts per kind, for example {"widget-tasks": 2,
        // "widget-recent": 0, "widget-starred": 1}; a kind with no instances reports 0.
        WritableMap map = Arguments.createMap();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName taskComponent = new ComponentName(mContext, WidgetTasks.class);
        int taskWidgetIds[] = appWidgetManager.getAppWidgetIds(taskComponent);

        ComponentName recentComponent = new ComponentName(mContext, WidgetRecent.class);
        int recentWidgetIds[] = appWidgetManager.getAppWidgetIds(recentComponent);

        ComponentName starredComponent = new ComponentName(mContext, WidgetStarred.class);
        int starredWidgetIds[] = appWidgetManager.getAppWidgetIds(starredComponent);

        map.putInt("widget-tasks", taskWidgetIds.length);
        map.putInt("widget-recent", recentWidgetIds.length);
        map.putInt("widget-starred", starredWidgetIds.length);

        promise.resolve(map);
    }

    private void updateWidgetView(Class<?> theClass) {
        Intent intent = new Intent(mContext, theClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Stores the intent's own URI form as its data. The broadcast carries no widget ids, so
        // the provider's else branch looks them up itself.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        mContext.sendBroadcast(intent);
    }
}
