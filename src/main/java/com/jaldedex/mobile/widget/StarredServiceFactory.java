/*
 * Supplies the rows for the starred-projects collection widget. Each time the host signals a data
 * change, onDataSetChanged re-reads shared preferences into mList. getCount and getViewAt then
 * serve rows only from that list. A row fills the widget_item layout from the item's optional
 * keys, and when the item has a path it attaches a click fill-in intent with the row position and
 * that path.
 */
package com.jaldedex.mobile.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jaldedex.mobile.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds rows for the starred-projects widget from the JSON array stored under "widget-starred" in
 * JALDEDEX_WIDGET_PREFS.
 */
class StarredServiceFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Cache of rows: replaced on each successful reload and emptied in onDestroy.
     */
    private List<JSONObject> mList = new ArrayList<>();
    private Context mContext;
    private int mAppWidgetId;

    /**
     * Only the context is kept; the intent plays no part in choosing the data.
     */
    public StarredServiceFactory(Context context, Intent intent) {
        mContext = context;
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDataSetChanged() {
        try {
            SharedPreferences pref = mContext.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
            // When nothing is stored, the "[]" default gives an empty widget.
            JSONArray data = new JSONArray(pref.getString("widget-starred", "[]"));
            // Clearing happens only after the string parsed as an array, so malformed data leaves
            // the earlier rows shown.
            mList.clear();
            if(data.length() == 0) return;
            for(int i=0; i < data.length(); i++) {
                // If an element is not an object, getJSONObject throws, and only the items before
                // it stay in the list.
                mList.add(data.getJSONObject(i));
            }
        } catch(JSONException e) {
            return;
        }
    }

    @Override
    public void onDestroy() {
        mList.clear();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // An empty list gives no row, so null is returned.
        if(getCount() == 0) return null;

        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.widget_item);
        JSONObject item = mList.get(position);

        try {
            if(item.has("title")) {
                row.setTextViewText(R.id.header, item.getString("title"));
            }
            if (item.has("updated")) {
                row.setTextViewText(R.id.time, item.getString("updated"));
            }
            // An empty avatar string switches to the default icon view. Otherwise the text goes
            // into project_icon, which is made visible. With no avatar key, visibility is left as
            // the layout sets it.
            if (item.has("avatar")) {
                String icon = item.getString("avatar");
                if(icon.isEmpty()) {
                    row.setViewVisibility(R.id.project_icon_default, View.VISIBLE);
                    row.setViewVisibility(R.id.project_icon, View.GONE);
                } else {
                    row.setTextViewText(R.id.project_icon, icon);
                    row.setViewVisibility(R.id.project_icon, View.VISIBLE);
                    row.setViewVisibility(R.id.project_icon_default, View.GONE);
                }
            }

            if(item.has("stats")) {
                JSONObject stats = item.getJSONObject("stats");
                int total = stats.getInt("totalCount");
                int completed = stats.getInt("completedCount");

                // total is the bar's maximum and completed its progress; 8 total with 2 completed
                // shows a quarter filled.
                row.setProgressBar(R.id.progressBar, total, completed, false);
            }

            // The fill-in intent carries only extras, which are merged into the pending-intent
            // template set for the list, so items without a path have no click target.
            if(item.has("path")){
                Bundle extras = new Bundle();
                extras.putInt("com.jaldedex.mobile.widget.WidgetStarred.EXTRA_ITEM", position);
                extras.putString("com.jaldedex.mobile.widget.WidgetStarred.URL_PATH", item.getString("path"));
                Intent clickIntent = new Intent();
                clickIntent.putExtras(extras);
                row.setOnClickFillInIntent(R.id.item_row, clickIntent);
            }
        } catch(JSONException e) {
            // After the error is logged, the partly filled row is still returned.
            Log.e("widget-starred", e.toString());
        }
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The item id is the row position itself.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
