/*
 * Turns JSON response strings, each with a top-level "data" object, into compact JSON for home
 * screen widgets and stores it as strings in the shared preferences file. Starred and recent
 * projects go under "widget-starred" and "widget-recent", and the four task lists go under
 * "widget-tasks". updateWidget is a separate step that sends an update broadcast to the widget
 * class named by the same key, so data should be stored before that widget is told to refresh.
 * Parse failures are printed and swallowed, and the key then keeps its previous value.
 */
package com.jaldedex.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetUpdateServices {

  /**
   * Has the same shape trimTasks returns for a list with no tasks.
   */
  private String PLACEHOLDER_TASKS = "{\"totalCount\": 0, \"tasks\": []}";
  private final String appGroup = "JALDEDEX_WIDGET_PREFS";

  private Context context;

  private String API_URL;

  /**
   * apiUrl is prefixed to each project's view or edit path to build its link.
   */
  public WidgetUpdateServices(Context context, String apiUrl) {
    this.context = context;
    this.API_URL = apiUrl;
  }

  /**
   * Reads data.starredProjects.edges; a missing key throws before anything is written, so
   * "widget-starred" is left unchanged.
   */
  public void updateStarred(String response) {
    String starredData;

    try {
      JSONObject responseBody = new JSONObject(response);
      JSONObject responseData = responseBody.getJSONObject("data");
      JSONObject starredObj = responseData.getJSONObject("starredProjects");
      JSONArray starredProjects = starredObj.getJSONArray("edges");

      starredData = trimProjects(starredProjects);

      SharedPreferences.Editor prefs = context.getSharedPreferences(appGroup, Context.MODE_PRIVATE).edit();

      prefs.putString("widget-starred", starredData);
      prefs.apply();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Follows the same flow as updateStarred, reading data.recentProjects.edges into
   * "widget-recent".
   */
  public void updateRecent(String response) {
    String recentData;

    try {
      JSONObject responseBody = new JSONObject(response);
      JSONObject responseData = responseBody.getJSONObject("data");
      JSONObject recentObj = responseData.getJSONObject("recentProjects");
      JSONArray recentProjects = recentObj.getJSONArray("edges");

      recentData = trimProjects(recentProjects);

      SharedPreferences.Editor prefs = context.getSharedPreferences(appGroup, Context.MODE_PRIVATE).edit();

      prefs.putString("widget-recent", recentData);
      prefs.apply();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * All four lists must be present under data, or nothing is stored. Each list is trimmed to a
   * string and parsed back, so the stored value nests real objects rather than quoted strings, for
   * example {"pastDue":{"totalCount":2,"tasks":[...]},...}.
   */
  public void updateTasks(String response) {
    String noDate;
    String pastDue;
    String upcoming;
    String today;

    try {
      JSONObject responseBody = new JSONObject(response);

      JSONObject responseData = responseBody.getJSONObject("data");

      JSONObject pastDueObj = responseData.getJSONObject("pastDue");
      JSONObject todayObj = responseData.getJSONObject("today");
      JSONObject upcomingObj = responseData.getJSONObject("upcoming");
      JSONObject noDateObj = responseData.getJSONObject("noDate");
      JSONObject trimedTasks = new JSONObject();

      pastDue = trimTasks(pastDueObj);
      today = trimTasks(todayObj);
      upcoming = trimTasks(upcomingObj);
      noDate = trimTasks(noDateObj);

      noDate = noDate.isEmpty() ? PLACEHOLDER_TASKS : noDate;
      pastDue = pastDue.isEmpty() ? PLACEHOLDER_TASKS : pastDue;
      upcoming = upcoming.isEmpty() ? PLACEHOLDER_TASKS : upcoming;
      today = today.isEmpty() ? PLACEHOLDER_TASKS : today;

      trimedTasks.put("pastDue", new JSONObject(pastDue));
      trimedTasks.put("today", new JSONObject(today));
      trimedTasks.put("upcoming", new JSONObject(upcoming));
      trimedTasks.put("noDate", new JSONObject(noDate));

      SharedPreferences.Editor prefs = context.getSharedPreferences(appGroup, Context.MODE_PRIVATE).edit();

      prefs.putString("widget-tasks", trimedTasks.toString());
      prefs.apply();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * A key that is not one of the three widget names is only logged.
   */
  public void updateWidget(String widget) {
    switch (widget) {
      case "widget-tasks":
        updateWidgetView(WidgetTasks.class);
        break;
      case "widget-starred":
        updateWidgetView(WidgetStarred.class);
        break;
      case "widget-recent":
        updateWidgetView(WidgetRecent.class);
        break;
      default:
        Log.e("updateWidget", widget + " is invalid");
        break;
    }
  }

  /**
   * Builds one record per edge node, using a default for every optional field that is absent, so
   * each record carries title, path, updated, avatar, color and stats. view_path is required, and
   * an edge that throws ends the loop; records already built are still returned.
   */
  private String trimProjects(JSONArray projects) {
    JSONArray trimedProjects = new JSONArray();

    try {
      for (int i = 0; i < projects.length(); i++) {
        JSONObject project = projects.getJSONObject(i);
        JSONObject node = project.getJSONObject("node");
        JSONObject trimedProject;
        JSONObject stats;

        String title = "Untitled";
        String updated = "Updated recently";
        String path = this.API_URL + node.getString("view_path");
        String backgroundColor = "#fc8d8c";
        String avatar = "";
        int totalCount = 0;
        int completedCount = 0;

        // When edit_path is present, it replaces the view link.
        if (node.has("edit_path")) {
          path = this.API_URL + node.getString("edit_path");
        }

        if (node.has("shared_preferences")) {
          JSONObject preferences = node.getJSONObject("shared_preferences");

          if (preferences.has("avatar")) {
            JSONObject avatarJSON = preferences.getJSONObject("avatar");

            avatar = avatarJSON.getString("value");
          }
        }

        if (node.has("updated_at")) {
          String updatedAt = node.getString("updated_at");
          SimpleDateFormat updatedAtFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
          // The trailing 'Z' marks the timestamp as UTC
          updatedAtFmt.setTimeZone(TimeZone.getTimeZone("UTC"));

          try {
            Date updatedAtDate = updatedAtFmt.parse(updatedAt);

            updated = timeAgo(updatedAtDate.getTime());
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }

        if (node.has("space")) {
          JSONObject spaceObj = node.getJSONObject("space");

          backgroundColor = spaceObj.getString("color");
        }

        if (node.has("info")) {
          JSONObject infoObj = node.getJSONObject("info");

          if (infoObj.has("title")) {
            title = infoObj.getString("title");
          }

          stats = infoObj.getJSONObject("stats");

          totalCount = stats.getInt("totalCount");
          completedCount = stats.getInt("completedCount");
        }

        // stats is rebuilt with only the two counts, so a node without info reports 0 of 0.
        stats = new JSONObject();
        stats.put("totalCount", totalCount);
        stats.put("completedCount", completedCount);

        trimedProject = new JSONObject();
        trimedProject.put("title", title);
        trimedProject.put("path", path);
        trimedProject.put("updated", updated);
        trimedProject.put("avatar", avatar);
        trimedProject.put("color", backgroundColor);
        trimedProject.put("stats", stats);

        trimedProjects.put(trimedProject);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    return trimedProjects.toString();
  }

  /**
   * Returns {"totalCount": n, "tasks": [...]}. The empty shape is filled in first, so a zero
   * count, or an exception before the final two puts, yields totalCount 0 and no tasks even if
   * some edges were read.
   */
  private String trimTasks(JSONObject tasks) {
    JSONObject trimedTasks = new JSONObject();

    try {
      trimedTasks.put("totalCount", 0);
      trimedTasks.put("tasks", new JSONArray());

      Integer totalCount = tasks.getInt("totalCount");

      if (totalCount == 0) {
        return trimedTasks.toString();
      }

      JSONArray taskArray = tasks.getJSONArray("edges");
      JSONArray trimedArray = new JSONArray();

      for (int i = 0; i < taskArray.length(); i++) {
        JSONObject taskObj = taskArray.getJSONObject(i);
        JSONObject trimedTask = new JSONObject();

        String end = "";
        String nodeId = "";
        String documentId = "";
        String text = "";
        Boolean completed = false;

        if (taskObj.has("node")) {
          JSONObject node = taskObj.getJSONObject("node");

          // A null end leaves end empty. A date is reformatted from yyyy-MM-dd to a short month
          // name and a two-digit day in the default locale.
          if (node.has("end") && !node.isNull("end")) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat outputFormatter = new SimpleDateFormat("MMM dd");

            JSONObject endObj = node.getJSONObject("end");
            String endDate = endObj.getString("date");
            Date date = formatter.parse(endDate);

            end = outputFormatter.format(date);
          }

          if (node.has("node_id")) {
            nodeId = node.getString("node_id");
          }

          if (node.has("document_id")) {
            documentId = node.getString("document_id");
          }

          if (node.has("text_string")) {
            text = node.getString("text_string");
          }

          if (node.has("completed")) {
            completed = node.getBoolean("completed");
          }
        }

        trimedTask.put("end", end);
        trimedTask.put("nodeId", nodeId);
        trimedTask.put("documentId", documentId);
        trimedTask.put("textString", text);
        trimedTask.put("completed", completed);

        trimedArray.put(trimedTask);
      }

      trimedTasks.put("totalCount", totalCount);
      trimedTasks.put("tasks", trimedArray);
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    return trimedTasks.toString();
  }

  /**
   * Chooses a phrase from bands of elapsed milliseconds. Minutes use integer division, so 10.9
   * minutes gives "10 minutes ago", while hours, days, months and years round up. A time in the
   * future gives a negative difference and lands in the first band.
   */
  private String timeAgo(long given) {
    final long now = System.currentTimeMillis();

    long diffInMS = now - given;

    String timeAgo;

    if (diffInMS <= 44000L) {
      timeAgo = "a few seconds ago";
    }
    else if (diffInMS <= 89000L) {
      timeAgo = "a minute ago";
    }
    else if (diffInMS <= 44 * 60000L) {
      // For example, 30 minutes is 1,800,000 ms, which is past the 89,000 ms band and under 44
      // minutes, so the result is "30 minutes ago".
      timeAgo = (diffInMS / 60000L) + " minutes ago";
    }
    else if (diffInMS <= 89 * 60000L) {
      timeAgo = "an hour ago";
    }
    else if (diffInMS <= 21 * 3600000L) {
      // Rounded up; for example, 3.5 hours gives "4 hours ago".
      timeAgo = (int) Math.ceil(diffInMS / 3600000.0) + " hours ago";
    }
    else if (diffInMS <= 35 * 3600000L) {
      timeAgo = "a day ago";
    }
    else if (diffInMS <= 25 * 86400000L) {
      // Rounded up the same way; for example, 2.1 days gives "3 days ago".
      timeAgo = (int) Math.ceil(diffInMS / 86400000.0) + " days ago";
    }
    else if (diffInMS <= 45 * 86400000L) {
      timeAgo = "a month ago";
    }
    else if (diffInMS <= 319 * 86400000L) {
      // The divisor is about 30.42 days; 100 days gives 3.29, which rounds up to "4 months ago".
      timeAgo = (int) Math.ceil(diffInMS / 2628288000.0) + " months ago";
    }
    else if (diffInMS <= 547 * 86400000L) {
      timeAgo = "a year ago";
    }
    else {
      // The divisor is 364 days. For example, 800 days gives "3 years ago".
      timeAgo = (int) Math.ceil(diffInMS / 31449600000.0) + " years ago";
    }

    return timeAgo;
  }

  /**
   * Sends an explicit ACTION_APPWIDGET_UPDATE broadcast addressed to the given provider class in
   * this app.
   */
  private void updateWidgetView(Class widget) {
    Intent widgetIntent = new Intent(context, widget);

    widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    // Use the intent's own URI form as its data
    widgetIntent.setData(Uri.parse(widgetIntent.toUri(Intent.URI_INTENT_SCHEME)));

    context.sendBroadcast(widgetIntent);
  }
}
