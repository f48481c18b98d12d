/*
 * A background WorkManager job that refreshes one home-screen widget's data from a GraphQL
 * endpoint. The constructor settles the base URL and reads which widget to serve. doWork then
 * picks the query, and for the tasks widget builds the variables. fetchWidgetData sends the
 * request through getNetworkResponse, accepts only a status-200, non-empty body, and hands that
 * body to WidgetUpdateServices. WidgetUpdateServices gets the update call for that widget type,
 * then updateWidget. Every exception on this path is printed and turned into Result.failure(), so
 * the caller never sees a thrown error.
 */
package com.jaldedex.mobile.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;

public class NetworkWorker extends Worker {
    private Context context;
    /**
     * Default base URL, replaced by the stored AsyncStorage value when one exists. It is both the
     * cookie lookup URL and the prefix for the "/graphql" endpoint.
     */
    private String API_URL = "https://www.jaldedex.com";
    /**
     * AsyncStorage key whose value, if present, overrides API_URL.
     */
    private static final String API_SETTING = "@@jaldedex/API_SETTING";

    /**
     * Taken from the input data key "widget-type"; it is null when that key is missing, and the
     * switch in doWork then throws a NullPointerException that its catch turns into failure.
     */
    private String widgetType;

    /**
     * getAPIPath runs here, before doWork, so API_URL is fixed before any request or
     * WidgetUpdateServices uses it.
     */
    public NetworkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        // Grab the API Path from the RN ASyncStorage
        getAPIPath();
        widgetType = workerParams.getInputData().getString("widget-type");
    }

    /**
     * Reads the React Native AsyncStorage database directly; a null stored value leaves the
     * built-in default URL in place.
     */
    private void getAPIPath() {
        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(context).getReadableDatabase();
        if (db != null) {
            if(AsyncLocalStorageUtil.getItemImpl(db, API_SETTING) != null) {
                API_URL = AsyncLocalStorageUtil.getItemImpl(db, API_SETTING);
            }
        }
    }

    /**
     * Maps each of the three widget types to its query; any other type, including null, ends in
     * failure.
     */
    @Override
    public Result doWork() {
        try {
            switch (widgetType) {
                case "widget-starred":
                    return fetchWidgetData("widget-starred", Query.STARRED_PROJECTS_QUERY, "");
                case "widget-recent":
                    return fetchWidgetData("widget-recent", Query.RECENT_PROJECTS_QUERY, "");
                // getTaskQueryVariables returns "" when it cannot build the variables, and
                // fetchWidgetData rejects that.
                case "widget-tasks":
                    // Get Task Query Filter Variables
                    return fetchWidgetData("widget-tasks", Query.TASKS_QUERY, getTaskQueryVariables());
                default:
                    throw new Exception("Invalid widgetType:"+ widgetType);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }

    private Result fetchWidgetData(@NonNull String widgetType, @NonNull String queryStr, @NonNull String queryVariables) {
        try {
            // Only the tasks query declares required variables ($start, $end, $completed), so only
            // that type demands a non-empty variables string.
            if (widgetType.equals("widget-tasks") && queryVariables.isEmpty()) {
                throw new Exception(widgetType + "Missing Variables");
            }
            // If the request itself failed, getNetworkResponse returns an empty object;
            // getInt("code") then throws JSONException and the work fails.
            JSONObject networkData = getNetworkResponse(queryStr, queryVariables);
            Integer status = networkData.getInt("code");
            String response = networkData.getString("response");

            // Check something came back
            if(status != 200) {
                // Non-200 responses fail the work even though their error body was read into
                // "response".
                throw new Exception("Invalid response code: " + status);
            }
            if(response.isEmpty()) {
                throw new Exception("Empty response obj");
            }

            // The services object gets the same API_URL that the request used.
            WidgetUpdateServices services = new WidgetUpdateServices(context, API_URL);
            switch (widgetType) {
                case "widget-starred":
                    services.updateStarred(response);
                    break;
                case "widget-recent":
                    services.updateRecent(response);
                    break;
                case "widget-tasks":
                    services.updateTasks(response);
                    break;
                default:
                    throw new Exception("Invalid widgetType: "+widgetType);
            }
            // Notify Widget For UI Update
            services.updateWidget(widgetType);

            return Result.success();
        } catch(Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }

    //region Query Build and Execution
    private JSONObject getNetworkResponse(String queryStr, String queryVariables) {
        JSONObject networkResponse = new JSONObject();
        try {
            // Only the first ";"-separated cookie pair is sent, for example "a=1; b=2" sends just
            // "a=1".
            String cookieStr = CookieManager.getInstance().getCookie(this.API_URL);
            String[] cookies = cookieStr.split(";");
            String cookieKey = cookies.length > 0 ? cookies[0] : null;

            URL url = new URL(API_URL + "/graphql");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Cookie", cookieKey);
            // Needed so getOutputStream can carry the POST body.
            conn.setDoOutput(true);

            JSONObject queryBody = new JSONObject();
            queryBody.put("query", queryStr);
            // The variables string is parsed into a nested JSON object rather than sent as a
            // string; an empty string omits the "variables" field.
            if(!queryVariables.isEmpty()) {
                queryBody.put("variables", new JSONObject(queryVariables));
            }

            DataOutputStream os = new DataOutputStream(conn.getOutputStream());
            os.writeBytes(queryBody.toString());
            os.flush();
            os.close();
            // getErrorStream is non-null only for an error response, so error bodies are read in
            // place of the normal stream.
            InputStream stream = conn.getErrorStream();
            if (stream == null) {
                stream = conn.getInputStream();
            }
            String result = "";
            // Lines are joined without separators, so a body of "{\n}" becomes "{}".
            try(Scanner s = new Scanner(stream, "UTF-8")) {
                while(s.hasNextLine()) {
                    result += s.nextLine();
                }
            }
            // The result always has the shape {"code": int, "response": string} when the request
            // completes.
            networkResponse.put("code", conn.getResponseCode());
            networkResponse.put("response", result);
            if (conn.getResponseCode() != 200) {
                Log.e("Response", conn.getResponseCode() + conn.getResponseMessage());
                Log.e("Stream: ", result);
            }
            conn.disconnect();
        } catch (Exception e) {
            // Any failure is swallowed here, and the caller receives whatever keys were already
            // put, possibly none.
            e.printStackTrace();
        }

        return networkResponse;
    }

    /**
     * Builds {"start":{date,timezone}, "end":{date,timezone}, "completed":false, "type":"for_me"},
     * where start is today and end is tomorrow in the stored timezone. A missing timezone, or any
     * JSON error, yields "".
     */
    private String getTaskQueryVariables() {
        SharedPreferences pref = context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE);
        // The format's timezone is set below, so both dates are calendar days in the stored zone
        // rather than the device zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        JSONObject start = new JSONObject();
        JSONObject end = new JSONObject();
        JSONObject result = new JSONObject();

        try {
            String timezone = pref.getString("TIMEZONE", "");
            if(timezone.isEmpty()) {
                throw new Exception("Missing timezone");
            }
            // TimeZone.getTimeZone falls back to GMT for an unrecognised ID instead of throwing.
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
            // start date and end date in the stored timezone
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            Date startDate = cal.getTime();
            // Adding one DAY_OF_YEAR rolls over month and year ends, so the last day of a year
            // gives the first day of the next.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            Date endDate = cal.getTime();

            // date format is YYYY-MM-DD in the stored timezone
            start.put("date", dateFormat.format(startDate));
            end.put("date", dateFormat.format(endDate));
            start.put("timezone", timezone);
            end.put("timezone", timezone);

            result.put("start", start);
            result.put("end", end);
            result.put("completed", false);
            result.put("type", "for_me");
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    //endregion
}
