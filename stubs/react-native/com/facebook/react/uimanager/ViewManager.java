/*
 * Stand-in for React Native's ViewManager: makes the native views of one JS component, named by
 * getName. C is the layout node type, which this stand-in does not use.
 */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C>
{
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);
}
