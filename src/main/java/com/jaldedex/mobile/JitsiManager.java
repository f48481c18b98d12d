/*
 * Native module exposed to JavaScript as "JitsiManager" for starting Jitsi Meet calls. startCall
 * copies the config and settings maps, room name and server URL from the JS options into an Intent
 * and launches JitsiActivity in a new task. The constructor registers a Jitsi builder listener
 * that returns the React instance builder unchanged.
 */
package com.jaldedex.mobile;

import android.content.Intent;

import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.ReactInstanceManagerBuilderListener;
import org.jitsi.meet.sdk.ReactInstanceManagerHolder;

public class JitsiManager extends ReactContextBaseJavaModule
{
  private JitsiMeetActivity activity;

  ReactApplicationContext mContext;
  public JitsiManager(ReactApplicationContext reactContext)
  {
    super(reactContext);
    mContext = reactContext;

    // Registered each time the module is constructed; the listener hands the builder back without
    // changes.
    ReactInstanceManagerHolder.setBuilderListener(new ReactInstanceManagerBuilderListener()
    {
      @Override
      public ReactInstanceManagerBuilder onBuild(ReactInstanceManagerBuilder builder)
      {
        return builder;
      }
    });
  }

  @ReactMethod
  public void startCall(ReadableMap options)
  {
    Intent intent = new Intent(mContext, JitsiActivity.class);
    intent.putExtra("config", Arguments.toBundle(options.getMap("config")));
    intent.putExtra("settings", Arguments.toBundle(options.getMap("settings")));
    intent.putExtra("room", options.getString("room"));
    intent.putExtra("serverURL", options.getString("serverURL"));
    // Required because the activity is started from an application context rather than from an
    // Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    mContext.startActivity(intent);
  }

  @Override
  public String getName()
  {
    // The name JavaScript uses to look up this module.
    return "JitsiManager";
  }
}
