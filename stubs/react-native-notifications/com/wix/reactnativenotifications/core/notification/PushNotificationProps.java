/*
 * Stand-in for react-native-notifications' PushNotificationProps: the fields of a push, read from
 * the bundle it arrived with.
 */
package com.wix.reactnativenotifications.core.notification;

import android.os.Bundle;

public class PushNotificationProps
{
  private final Bundle mBundle;

  public PushNotificationProps(Bundle bundle)
  {
    mBundle = bundle;
  }

  public String getTitle()
  {
    return mBundle.getString("title");
  }

  public String getBody()
  {
    return mBundle.getString("body");
  }

  public Bundle asBundle()
  {
    return new Bundle(mBundle);
  }
}
