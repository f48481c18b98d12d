/*
 * Stand-in for React Native's ReactApplicationContext: the application context the host gives its
 * modules, with the activity the host currently shows.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper
{
  private Activity mCurrentActivity;

  public ReactApplicationContext(Context context)
  {
    super(context.getApplicationContext());
  }

  public Activity getCurrentActivity()
  {
    return mCurrentActivity;
  }

  public void setCurrentActivity(Activity activity)
  {
    mCurrentActivity = activity;
  }
}
