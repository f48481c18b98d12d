package com.jaldedex.mobile;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.jaldedex.mobile.reactModule.ShortcutManager;
import com.jaldedex.mobile.reactModule.WidgetManager;
import com.jaldedex.mobile.widget.WidgetBridge;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own native modules and the DropdownPicker view manager with React Native.
 */
public class MainPackage implements ReactPackage
{
  /**
   * Called by the React Native host for each ReactApplicationContext. Creating ShortcutMenu and
   * ShortcutManager rewrites the launcher's dynamic shortcuts every time.
   */
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext)
  {
    // ShortcutMenu replaces the dynamic shortcuts with its three, so it is created before
    // ShortcutManager, whose four then update and extend them.
    return Arrays.<NativeModule>asList(
      new WidgetManager(reactContext),
      new ShortcutMenu(reactContext),
      new ShortcutManager(reactContext),
      new JitsiManager(reactContext),
      new WidgetBridge(reactContext));
  }

  @Override
  public List<ViewManager<?, ?>> createViewManagers(ReactApplicationContext reactContext)
  {
    // This is the only view manager. JS finds it under the name DropdownPicker.
    return Collections.<ViewManager<?, ?>>singletonList(new ReactDropdownPickerManager());
  }
}
