/*
 * Drives the tasks home-screen widget, where each instance shows one task group (pastDue, today,
 * upcoming or noDate) chosen per widget and stored under "tasks-<id>". getHeader turns that choice
 * and the cached "widget-tasks" JSON into a title and count. updateAppWidget adds the list from
 * WidgetTasksService, a filter button opening WidgetTasksConfig, item-tap broadcasts and a deep
 * link for other taps. onReceive opens tapped items or re-renders every instance. onEnabled
 * schedules a 30-minute NetworkWorker job tagged "updateTasks", onDeleted drops per-instance
 * choices, and onDisabled cancels the job and the cached data.
 */
package com.jaldedex.mobile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.jaldedex.mobile.R;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetTasks extends AppWidgetProvider {

    /**
     * Action of item-tap broadcasts; onReceive separates taps from refresh requests only by this
     * string.
     */
    public static final String OPEN_LIST_ACTION = "com.jaldedex.mobile.widget.WidgetTasks.OPEN_LIST_ACTION";
    /**
     * Extra keys an item's fill-in intent must supply; URL_PATH holds the link opened on tap.
     */
    public static final String EXTRA_ITEM = "com.jaldedex.mobile.widget.WidgetTasks.EXTRA_ITEM";
    public static final String URL_PATH = "com.jaldedex.mobile.widget.WidgetTasks.URL_PATH";

    /**
     * Fallback when nothing is cached: every group has totalCount 0, so the header counter reads 0
     * until data arrives.
     */
    private static final String placeholderData = "{\"pastDue\": {\"totalCount\": 0, \"tasks\": []}, \"today\": {\"totalCount\": 0, \"tasks\": []}, \"upcoming\": {\"totalCount\": 0, \"tasks\": []}, \"noDate\": {\"totalCount\": 0, \"tasks\": []}}";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        Header header = getHeader(context, appWidgetId);
        // Per-instance URI; for example, id 42 gives ".../tasks/id/42". It is set as data on both
        // the adapter and config intents, so each instance gets its own list factory and its own
        // pending intent despite the shared request code 0.
        Uri data = Uri.withAppendedPath(Uri.parse("jaldedex://widget/tasks/id/"), String.valueOf(appWidgetId));

        String emptyText;
        SharedPreferences widgetPrefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
        String timezone = widgetPrefs.getString("TIMEZONE", "");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tasks);
        // An absent or empty TIMEZONE value is the logged-out state: the filter button loses its
        // arrow and is disabled, and the description is hidden.
        if (timezone.isEmpty()) {
            emptyText = context.getString(R.string.tasks_list_login);
            views.setTextViewCompoundDrawables(R.id.btn_task, 0, 0, 0, 0);
            views.setBoolean(R.id.btn_task, "setEnabled", false);
            views.setViewVisibility(R.id.task_description, View.INVISIBLE);
        } else {
            // Any non-empty TIMEZONE restores the arrow, the enabled button and the description.
            emptyText = context.getString(R.string.tasks_list_empty_text);
            views.setTextViewCompoundDrawables(R.id.btn_task, 0, 0, R.drawable.ic_arrow_down, 0);
            views.setBoolean(R.id.btn_task, "setEnabled", true);
            views.setViewVisibility(R.id.task_description, View.VISIBLE);
        }
        views.setTextViewText(R.id.emptyText, emptyText);
        Intent adapter = new Intent(context, WidgetTasksService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        adapter.setData(data);
        views.setRemoteAdapter(R.id.taskList, adapter);

        // The empty text replaces the list while the adapter reports zero items.
        views.setEmptyView(R.id.taskList, R.id.emptyText);

        views.setTextViewText(R.id.filter_type, header.headerText);
        views.setTextViewText(R.id.task_counter, header.counter);

        Intent listClickIntentTemplate = new Intent(context, WidgetTasks.class);
        listClickIntentTemplate.setAction(OPEN_LIST_ACTION);
        PendingIntent listClickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, listClickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        // One shared template serves every instance; each item's fill-in intent adds the extras
        // that onReceive reads.
        views.setPendingIntentTemplate(R.id.taskList, listClickPendingIntentTemplate);

        Intent filterTaskIntent = new Intent(context, WidgetTasksConfig.class);
        filterTaskIntent.setData(data);
        filterTaskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The config activity receives the widget id both as an extra and through the per-instance
        // data URI.
        views.setOnClickPendingIntent(R.id.btn_task, PendingIntent.getActivity(context, 0, filterTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("jaldedex://navigate/my-tasks")), PendingIntent.FLAG_UPDATE_CURRENT));
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Makes the list reload its data on every update, so new cached tasks appear.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.taskList);

    }

    /**
     * Builds the title and count from the group stored for this instance, defaulting to pastDue;
     * an unknown group name also falls to pastDue. Example: "tasks-7" = "today" with
     * today.totalCount 5 gives the today title and 5. If the JSON fails to parse, the pastDue
     * title and 0 are returned. If only the chosen group is missing, its title is already set, so
     * the result is that title with 0.
     */
    private static Header getHeader(Context context, int appWidgetId) {
        int counter = 0;
        SharedPreferences widgetPrefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
        String headerText = context.getString(R.string.widget_task_type_pastDue);
        String type = widgetPrefs.getString("tasks-" + appWidgetId, "pastDue");
        try {
            JSONObject widgetTask = new JSONObject(widgetPrefs.getString("widget-tasks", placeholderData));
            switch (type) {
                case "today":
                    headerText = context.getString(R.string.widget_task_type_today);
                    counter = widgetTask.getJSONObject("today").getInt("totalCount");
                    break;
                case "upcoming":
                    headerText = context.getString(R.string.widget_task_type_upcoming);
                    counter = widgetTask.getJSONObject("upcoming").getInt("totalCount");
                    break;
                case "noDate":
                    headerText = context.getString(R.string.widget_task_type_noDate);
                    counter = widgetTask.getJSONObject("noDate").getInt("totalCount");
                    break;
                default:
                    headerText = context.getString(R.string.widget_task_type_pastDue);
                    counter = widgetTask.getJSONObject("pastDue").getInt("totalCount");
                    break;
            }
        } catch (JSONException e) {
            Log.e("widget-tasks", e.toString());
        }
        return new Header(headerText, counter);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);


        if (intent.getAction() != null && intent.getAction().equals(OPEN_LIST_ACTION)) {
            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);
            String urlPath = intent.getStringExtra(URL_PATH);
            Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
            click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Needed because the activity starts from a receiver context.
            context.startActivity(click);
        } else {
            ComponentName cn = new ComponentName(context, WidgetTasks.class);
            // Every other action re-renders all instances. Super then dispatches the standard
            // callbacks, so a system update can run onUpdate twice and deletions still reach
            // onDeleted.
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor widgetPrefsEditor = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE).edit();
        for (int id : appWidgetIds) {
            // Drops each removed instance's group choice, so a reused id starts again at pastDue.
            widgetPrefsEditor.remove("tasks-" + id);
        }
        widgetPrefsEditor.apply();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
        // The job runs only while connected; the "widget-type" input tells the shared
        // NetworkWorker which widget it serves.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString("widget-type", "widget-tasks")
                .build();
        PeriodicWorkRequest projectPeriodicWorkRequest =
                new PeriodicWorkRequest.Builder(NetworkWorker.class, 30, TimeUnit.MINUTES)
                        .addTag("updateTasks")
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build();
        WorkManager.getInstance(context).enqueue(projectPeriodicWorkRequest);

    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);

        // Cancels by the onEnabled tag and drops the cached task JSON; per-instance choices are
        // removed separately in onDeleted.
        WorkManager.getInstance(context).cancelAllWorkByTag("updateTasks");
        final SharedPreferences widgetPrefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = widgetPrefs.edit();
        editor.remove("widget-tasks");
        editor.apply();
    }
}
