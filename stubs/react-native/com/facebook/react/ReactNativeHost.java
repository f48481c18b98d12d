/*
 * Stand-in for React Native's ReactNativeHost: the form in which the Application gives the host
 * its packages.
 */
package com.facebook.react;

import java.util.List;

public abstract class ReactNativeHost
{
  public abstract List<ReactPackage> getPackages();
}
