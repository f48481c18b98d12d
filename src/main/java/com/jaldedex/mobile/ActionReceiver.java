/*
 * Handles the "Complete Task" button on a task notification by marking that task done on the
 * server and clearing the notification. A broadcast whose "action" extra is "completeTask" first
 * loads the API base URL from the React Native AsyncStorage database, then starts a background
 * thread. That thread sends a GraphQL mutation marking one node of a project completed, using the
 * first cookie pair the WebView CookieManager holds for the endpoint. When the reply status is
 * 200, it cancels the notification whose id came in the intent. getAPIPath must run before
 * completeTask, because the thread reads the shared API_PATH field.
 */
package com.jaldedex.mobile;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.CookieManager;

import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionReceiver extends BroadcastReceiver
{
  /**
   * AsyncStorage key whose stored value, when present, replaces the default API base URL.
   */
  private static final String API_SETTING = "@@jaldedex/API_SETTING";
  private static final String ProjectNodesCompletionUpdateMutation = "mutation ProjectNodesCompletionUpdateMutation($input: ProjectNodesCompletionUpdateInput!) { projectNodesCompletionUpdate(input: $input) { clientMutationId } }";
  private String API_PATH = "https://www.app.example";

  private void getAPIPath(Context context)
  {
    SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).getReadableDatabase();
    // Overrides API_PATH only when a stored value exists, so with no saved setting the default
    // above stays in use.
    if(db != null && AsyncLocalStorageUtil.getItemImpl(db, API_SETTING) != null)
      API_PATH = AsyncLocalStorageUtil.getItemImpl(db, API_SETTING);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Only the "completeTask" action triggers the network call; any other action just closes the
    // system dialogs below.
    if(intent.getStringExtra("action").equals("completeTask"))
    {
      // Must come first, since the thread started by completeTask builds its URL from API_PATH.
      getAPIPath(context);
      completeTask(context, intent);
    }
    // Sent for every broadcast handled here, which collapses the notification panel once the
    // action button has been tapped.
    context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
  }

  public void completeTask(final Context context, final Intent intent)
  {
    // The request runs on its own thread because onReceive runs on the main thread, where Android
    // does not allow network calls.
    new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          String apiUrl = API_PATH + "/graphql";

          String cookie = CookieManager.getInstance().getCookie(apiUrl);
          // Keeps only the first name=value pair, e.g. "session=abc; theme=dark" becomes
          // "session=abc".
          String[] cookieArr = cookie.split(";");
          cookie = cookieArr.length > 0 ? cookieArr[0] : null;

          URL url = new URL(apiUrl);
          HttpURLConnection conn = (HttpURLConnection)url.openConnection();

          //add request header
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
          conn.setRequestProperty("Cookie", cookie);

          // Send post request
          conn.setDoOutput(true);

          String nodeId = intent.getStringExtra("nodeId");
          String projectId = intent.getStringExtra("projectId");

          JSONArray nodeIds = new JSONArray();
          nodeIds.put(nodeId);

          JSONObject input = new JSONObject();
          // A fresh random clientMutationId is sent with each request.
          input.put("clientMutationId", UUID.randomUUID().toString());
          input.put("nodeIds", nodeIds);
          input.put("projectId", projectId);
          // Always marks the node completed; this path never reopens a task.
          input.put("completed", true);

          JSONObject variables = new JSONObject();
          variables.put("input", input);

          JSONObject queryBody = new JSONObject();
          queryBody.put("query", ProjectNodesCompletionUpdateMutation);
          queryBody.put("variables", variables);

          DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
          wr.writeBytes(queryBody.toString());
          wr.flush();
          wr.close();

          // The error stream is non-null when the server answered with an error status, so that
          // body is read; otherwise the normal response body is read.
          InputStream responseStream = conn.getErrorStream();

          if (responseStream == null) responseStream = conn.getInputStream();

          Scanner s = new Scanner(responseStream);

          // Read the whole response body
          try
          {
              // With the end-of-input delimiter, next() returns the whole remaining body in one
              // token, which is read and then discarded.
              s.useDelimiter("\\Z");
              s.next();
          }
          finally
          {
              s.close();
          }

          Log.i("Response ", conn.getResponseCode() + " " + conn.getResponseMessage());

          // Falls back to 0 if no "notifyId" extra is present; AppNotification puts its fixed
          // notification id here.
          int notificationId = intent.getIntExtra("notifyId", 0);
          NotificationManager ntManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          // The notification goes only when the server accepted the request. On any failure,
          // an exception or another status, it stays visible.
          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) ntManager.cancel(notificationId);

          conn.disconnect();
        }
        catch(Exception e)
        {
          // Failures are only logged, and the notification stays visible.
          e.printStackTrace();
        }
      }
    }).start();
  }
}
