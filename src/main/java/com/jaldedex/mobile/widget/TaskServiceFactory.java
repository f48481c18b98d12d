/*
 * Supplies the rows for a tasks collection widget, where each widget instance shows one bucket of
 * tasks. onDataSetChanged first reads that instance's chosen bucket from the preference
 * "tasks-<widget id>", defaulting to pastDue. It then loads the stored "widget-tasks" object, or
 * an all-empty placeholder, and copies the chosen bucket's "tasks" array into mList. getViewAt
 * builds each row from mList, setting its text and end date and a click intent that links to the
 * task's node within its document.
 */
package com.jaldedex.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jaldedex.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TaskServiceFactory implements RemoteViewsService.RemoteViewsFactory {

    private List<JSONObject> mList = new ArrayList<>();
    private Context mContext;
    private int mAppWidgetId;
    /**
     * Bucket name chosen for this widget instance; it is set on each reload and reset to "" in
     * onDestroy.
     */
    private String taskType;
    private static final String WIDGET_SHARED_PREF = "JALDEDEX_WIDGET_PREFS";

    public TaskServiceFactory(Context context, Intent intent) {
        mContext = context;
        // A missing id falls back to 0, which then keys the preference "tasks-0".
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() { }

    /**
     * Used when "widget-tasks" is not stored: every bucket exists with an empty "tasks" array, so
     * the list ends up empty.
     */
    private final String placeholderData = "{" +
            "\"pastDue\": {\"totalCount\": 0, \"tasks\": []}, " +
            "\"today\": {\"totalCount\": 0, \"tasks\": []}, " +
            "\"upcoming\": {\"totalCount\": 0, \"tasks\": []}, " +
            "\"noDate\": {\"totalCount\": 0, \"tasks\": []}" +
            "}";

    @Override
    public void onDataSetChanged() {
        SharedPreferences pref = mContext.getSharedPreferences(WIDGET_SHARED_PREF, Context.MODE_PRIVATE);

        try {
            // SharedPreferences.getString throws ClassCastException when the key holds a
            // non-string value; that is logged, and taskType keeps its earlier value.
            taskType = pref.getString("tasks-" + mAppWidgetId, "pastDue");
        } catch(Exception e) {
            Log.e("widget-tasks", e.toString());
        }

        try {
            JSONObject data = new JSONObject(pref.getString("widget-tasks", placeholderData));
            JSONObject tasksObj;

            // Any unrecognised bucket name falls back to pastDue.
            switch (taskType) {
                case "pastDue":
                    tasksObj = data.getJSONObject("pastDue");
                    break;
                case "today":
                    tasksObj = data.getJSONObject("today");
                    break;
                case "upcoming":
                    tasksObj = data.getJSONObject("upcoming");
                    break;
                case "noDate":
                    tasksObj = data.getJSONObject("noDate");
                    break;
                default:
                    tasksObj = data.getJSONObject("pastDue");
                    break;
            }
            // A bucket without a "tasks" key leaves mList as it was instead of clearing it.
            if(tasksObj.has("tasks")) {
                mList.clear();
                JSONArray taskList = tasksObj.getJSONArray("tasks");
                // Because the clear comes first, an empty bucket empties the widget.
                if (taskList.length() == 0) return;
                for (int i = 0; i < taskList.length(); i++) {
                    mList.add(taskList.getJSONObject(i));
                }
            }
        } catch(JSONException e) {
            Log.e("widget-tasks", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        mList.clear();
        taskType = "";
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if(getCount() == 0) return null;

        // Task rows use their own layout, widget_task_item, rather than the project row layout.
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_task_item);
        JSONObject item = mList.get(position);

        try {
            if(item.has("textString")) {
                row.setTextViewText(R.id.header, item.getString("textString"));
            }
            if (item.has("end")) {
                row.setTextViewText(R.id.end_date, item.getString("end"));
            }
            // Both ids are needed to build the link, which has the form
            // "/d/<documentId>/#node-<nodeId>" on the fixed site rather than on API_URL;
            // documentId "abc" with nodeId "7" ends in "/d/abc/#node-7".
            if (item.has("nodeId") && item.has("documentId")) {
                Bundle extras = new Bundle();
                extras.putInt("com.jaldedex.mobile.widget.WidgetTasks.EXTRA_ITEM", position);
                extras.putString("com.jaldedex.mobile.widget.WidgetTasks.URL_PATH", "https://www.jaldedex.com/d/" + item.getString("documentId") + "/#node-" + item.getString("nodeId"));
                Intent clickIntent = new Intent();
                clickIntent.putExtras(extras);
                row.setOnClickFillInIntent(R.id.item_row, clickIntent);
            }
        } catch(JSONException e) {
            // The row is returned even when a key fails, keeping any text already set.
            Log.e("widget-tasks", e.toString());
        }
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Unlike the project factories, ids are reported as unstable, although each is still the
        // row position.
        return false;
    }

}
