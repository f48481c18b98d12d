/*
 * Customizes push notifications shown through the react-native-notifications library. It adds
 * expanded body text, the app icon, an accent color and a custom sound, and on Android O and later
 * it also adds a subtitle and a notification channel. For a "task_due_date" notification that
 * names exactly one node, it adds a "Complete Task" button that broadcasts to ActionReceiver with
 * the project id, node id and notification id. Every notification is posted under the one fixed id
 * mNotificationID, so a new notification replaces the previous one, and the receiver can cancel it
 * by that same id.
 */
package com.jaldedex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;
import com.wix.reactnativenotifications.core.notification.PushNotification;

import org.json.JSONArray;

public class AppNotification extends PushNotification
{
  /**
   * Set as the intent action, but ActionReceiver decides what to do from the "action" extra
   * instead.
   */
  static final String ACTION_COMPLETETASK = "com.jaldedex.mobile.action.COMPLETETASK";
  /**
   * Fixed id 100, used both to post every notification and as the "notifyId" the receiver later
   * cancels.
   */
  int mNotificationID = 100;
  Context mContext;

  public AppNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper)
  {
    super(context, bundle, appLifecycleFacade, appLaunchHelper, jsIoHelper);
    this.mContext = context;
  }

  @Override
  protected Notification.Builder getNotificationBuilder(PendingIntent intent)
  {
    Resources res = mContext.getResources();
    Uri notificationSoundUri = Uri.parse("android.resource://"+mContext.getPackageName()+"/"+R.raw.notification_sound);

    Notification.Builder notification = super.getNotificationBuilder(intent);
    notification.setStyle(new Notification.BigTextStyle().bigText(mNotificationProps.getBody()));
    notification.setSmallIcon(R.drawable.ic_stat_default);

    notification.setShowWhen(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      notification.setColor(res.getColor(R.color.reddishPink));
    // Below O the sound is set on each notification; from O on, the channel set up below supplies
    // it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
      notification.setSound(notificationSoundUri);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      Bundle bundle = mNotificationProps.asBundle();
      // Empty-string defaults keep the isEmpty and contains checks below from meeting null.
      String category = bundle.getString("category", "");
      String subtitle = bundle.getString("subtitle", "");

      if(!subtitle.isEmpty())
        notification.setSubText(subtitle);

      // A substring match, so any category that contains "task_due_date" qualifies.
      if(category.contains("task_due_date"))
      {
        try
        {
          String projectId = bundle.getString("id", "");
          // A missing "nodeIDs" value parses as an empty array, so no button is added.
          String nodeIDs = bundle.getString("nodeIDs", "[]");
          JSONArray jnodeIDs = new JSONArray(nodeIDs);

          // The button appears only for exactly one id: "[\"n1\"]" gives nodeId "n1", while
          // "[\"n1\",\"n2\"]" adds no button.
          if(jnodeIDs.length() == 1)
          {
            Intent backgroundIntent = new Intent(mContext, com.jaldedex.mobile.ActionReceiver.class);
            backgroundIntent.setAction(ACTION_COMPLETETASK);
            backgroundIntent.putExtra("action", "completeTask");
            backgroundIntent.putExtra("projectId", projectId);
            backgroundIntent.putExtra("nodeId", jnodeIDs.getString(0));
            backgroundIntent.putExtra("notifyId", mNotificationID);
            // With request code 0 and FLAG_UPDATE_CURRENT, any existing matching PendingIntent
            // gets these new extras, so the button always carries the latest notification's ids.
            PendingIntent backgroundPendingIntent = PendingIntent.getBroadcast(mContext, 0, backgroundIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.addAction(R.drawable.ic_stat_default, "Complete Task", backgroundPendingIntent);
          }
        } catch (Exception e)
        {
          // Bad JSON in "nodeIDs" only drops the button; the notification is still built.
          e.printStackTrace();
        }
      }

      // Runs on every build; creating a channel whose id already exists does not fail, and Android
      // keeps an existing channel's sound settings.
      NotificationChannel channel = new NotificationChannel("general_notification", "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
      NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

      channel.setSound(notificationSoundUri, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

      notificationManager.createNotificationChannel(channel);
      notification.setChannelId("general_notification");
    }
    return notification;
  }

  @Override
  protected int postNotification(Integer id)
  {
    // Ignores the id passed in, so every notification uses the same id.
    return super.postNotification(mNotificationID);
  }
}
