/*
 * Drives the recent-items home-screen widget. updateAppWidget builds each instance's views: a
 * title, an empty-state text chosen by whether a TIMEZONE preference is stored, a list fed by
 * WidgetRecentService, a broadcast template for item taps and a deep link for taps elsewhere. Item
 * taps return to onReceive as OPEN_LIST_ACTION and open the tapped item's URL, while any other
 * broadcast re-renders every instance. onEnabled schedules a 30-minute network-bound NetworkWorker
 * job tagged "updateRecent". onDisabled cancels that job and drops the cached "widget-recent"
 * preference.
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
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.jaldedex.mobile.R;

import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetRecent extends AppWidgetProvider {

    /**
     * Action of the item-tap broadcast; onReceive tells taps apart from refresh requests only by
     * this string.
     */
    public static final String OPEN_LIST_ACTION = "com.jaldedex.mobile.widget.WidgetRecent.OPEN_LIST_ACTION";
    /**
     * Extra keys an item's fill-in intent must supply; URL_PATH is the link opened on tap.
     */
    public static final String EXTRA_ITEM = "com.jaldedex.mobile.widget.WidgetRecent.EXTRA_ITEM";
    public static final String URL_PATH = "com.jaldedex.mobile.widget.WidgetRecent.URL_PATH";

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // Construct the RemoteViews object
        String headerText = context.getString(R.string.title_recent);
        SharedPreferences sharedPreferences = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
        // An absent or empty TIMEZONE value selects the login prompt; any non-empty value selects
        // the ordinary empty-list text.
        String emptyText = sharedPreferences.getString("TIMEZONE", "").isEmpty() ? context.getString(R.string.recent_list_login) :
                context.getString(R.string.recent_list_empty_text);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_projects);
        views.setTextViewText(R.id.appwidget_text, headerText);
        views.setTextViewText(R.id.emptyText, emptyText);

        Intent adapter = new Intent(context, WidgetRecentService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Intent equality ignores extras, so writing the whole intent, widget id included, into
        // the data keeps each instance's adapter intent distinct and gives each its own list
        // factory.
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        views.setRemoteAdapter(R.id.list, adapter);
        // The empty text shows in place of the list while the adapter reports zero items.
        views.setEmptyView(R.id.list, R.id.emptyText);

        Intent listClickIntentTemplate = new Intent(context, WidgetRecent.class);
        listClickIntentTemplate.setAction(OPEN_LIST_ACTION);
        // One shared template with request code 0 serves every instance; each item's fill-in
        // intent adds the extras that onReceive reads.
        PendingIntent listClickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0, listClickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setPendingIntentTemplate(R.id.list, listClickPendingIntentTemplate);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse("jaldedex://navigate/recent")), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Makes the list reload its data on every update, so newly cached items appear even when
        // the layout is unchanged.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.list);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);


        if (intent.getAction() != null && intent.getAction().equals(OPEN_LIST_ACTION)) {
            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);
            String urlPath = intent.getStringExtra(URL_PATH);
            Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPath));
            // Required because the activity is started from a receiver context rather than an
            // activity.
            click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(click);
        } else {
            ComponentName cn = new ComponentName(context, WidgetRecent.class);
            // Every other action, including system updates and the bridge's refresh broadcast,
            // re-renders all placed instances. Because super then dispatches the standard
            // callbacks, a system update can run onUpdate twice.
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        }
        super.onReceive(context, intent);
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
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);

        // The job runs only while a network is connected; the "widget-type" input tells the shared
        // NetworkWorker which widget it serves.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data data = new Data.Builder()
                .putString("widget-type", "widget-recent")
                .build();
        PeriodicWorkRequest projectPeriodicWorkRequest =
                new PeriodicWorkRequest.Builder(NetworkWorker.class, 30, TimeUnit.MINUTES)
                        .addTag("updateRecent")
                        .setConstraints(constraints)
                        .setInputData(data)
                        .build();
        WorkManager.getInstance(context).enqueue(projectPeriodicWorkRequest);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
        super.onDisabled(context);

        // Cancels by the tag set in onEnabled, then removes this widget's cached data once no
        // instance remains.
        WorkManager.getInstance(context).cancelAllWorkByTag("updateRecent");
        final SharedPreferences widgetPrefs = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = widgetPrefs.edit();
        editor.remove("widget-recent");
        editor.apply();
    }
}
