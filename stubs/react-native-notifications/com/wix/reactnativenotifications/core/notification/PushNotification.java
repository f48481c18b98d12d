/*
 * Stand-in for react-native-notifications' PushNotification: when a push arrives the library asks
 * the application for its PushNotification (get) and calls onReceived, which builds the
 * notification (title, body, tap opens the app) and posts it. Apps customise it by overriding
 * getNotificationBuilder and postNotification.
 */
package com.wix.reactnativenotifications.core.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.wix.reactnativenotifications.core.AppLaunchHelper;
import com.wix.reactnativenotifications.core.AppLifecycleFacade;
import com.wix.reactnativenotifications.core.JsIOHelper;

public class PushNotification
{
  protected final Context mContext;
  protected final PushNotificationProps mNotificationProps;
  private final AppLaunchHelper mAppLaunchHelper;

  protected PushNotification(Context context, Bundle bundle, AppLifecycleFacade appLifecycleFacade, AppLaunchHelper appLaunchHelper, JsIOHelper jsIoHelper)
  {
    mContext = context;
    mNotificationProps = new PushNotificationProps(bundle);
    mAppLaunchHelper = appLaunchHelper;
  }

  public static PushNotification get(Context context, Bundle bundle)
  {
    AppLifecycleFacade appLifecycleFacade = new AppLifecycleFacade();
    AppLaunchHelper appLaunchHelper = new AppLaunchHelper();
    Context appContext = context.getApplicationContext();
    if (appContext instanceof INotificationsApplication)
      return ((INotificationsApplication) appContext).getPushNotification(context, bundle, appLifecycleFacade, appLaunchHelper);
    return new PushNotification(context, bundle, appLifecycleFacade, appLaunchHelper, new JsIOHelper());
  }

  /**
   * Always posts here, while react-native-notifications posts only when the app is not visible and
   * also reports the push to JS.
   */
  public void onReceived()
  {
    postNotification(null);
  }

  protected Notification.Builder getNotificationBuilder(PendingIntent intent)
  {
    return new Notification.Builder(mContext)
      .setContentTitle(mNotificationProps.getTitle())
      .setContentText(mNotificationProps.getBody())
      .setContentIntent(intent)
      .setAutoCancel(true);
  }

  /**
   * Posts the notification under id, or under a new id when id is null, and returns the id used.
   */
  protected int postNotification(Integer id)
  {
    PendingIntent intent = PendingIntent.getActivity(mContext, 0, mAppLaunchHelper.getLaunchIntent(mContext), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = getNotificationBuilder(intent).build();
    int notificationId = id != null ? id : (int) System.currentTimeMillis();
    NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationId, notification);
    return notificationId;
  }
}
