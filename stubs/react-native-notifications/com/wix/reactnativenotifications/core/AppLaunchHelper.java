/*
 * Stand-in for react-native-notifications' AppLaunchHelper: the intent that opens the app when a
 * notification is tapped.
 */
package com.wix.reactnativenotifications.core;

import android.content.Context;
import android.content.Intent;

public class AppLaunchHelper
{
  public Intent getLaunchIntent(Context context)
  {
    return new Intent(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_LAUNCHER)
      .setPackage(context.getPackageName())
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
