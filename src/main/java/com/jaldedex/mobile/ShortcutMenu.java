package com.jaldedex.mobile;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.Arrays;

public class ShortcutMenu extends ReactContextBaseJavaModule
{
  ReactApplicationContext mContext;

  public ShortcutMenu(ReactApplicationContext reactContext)
  {
    super(reactContext);
    this.mContext = reactContext;

    ShortcutManager shortcutManager = reactContext.getSystemService(ShortcutManager.class);

    // The ids "star", "recent" and "tasks" identify the shortcuts to the system, so rebuilding one
    // with the same id updates it in place.
    ShortcutInfo sta = new ShortcutInfo.Builder(reactContext, "star").setShortLabel("Starred").setLongLabel("Starred").setIcon(Icon.createWithResource(reactContext, R.drawable.ic_starred)).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jaldedex://navigate/starred"))).build();

    ShortcutInfo rec = new ShortcutInfo.Builder(reactContext, "recent").setShortLabel("Recent").setLongLabel("Recent").setIcon(Icon.createWithResource(reactContext, R.drawable.ic_recent)).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jaldedex://navigate/recent"))).build();

    ShortcutInfo tsk = new ShortcutInfo.Builder(reactContext, "tasks").setShortLabel("My Tasks").setLongLabel("My Tasks").setIcon(Icon.createWithResource(reactContext, R.drawable.ic_tasks)).setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jaldedex://navigate/my-tasks"))).build();

    // setDynamicShortcuts replaces the whole existing dynamic set with just "star", so building
    // the module again does not pile up duplicates; the two add calls then append "recent" and
    // "tasks" in that order.
    shortcutManager.setDynamicShortcuts(Arrays.asList(sta));
    shortcutManager.addDynamicShortcuts(Arrays.asList(rec));
    shortcutManager.addDynamicShortcuts(Arrays.asList(tsk));
  }

  @ReactMethod
  public void addRecent(ReadableArray recentList)
  {

  }

  @Override
  public String getName()
  {
    // The name JavaScript uses to look up this module.
    return "ShortcutMenu";
  }
}
