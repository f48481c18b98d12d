/*
 * Stand-in for React Native's ReactApplication: the Application that hands the host its
 * ReactNativeHost.
 */
package com.facebook.react;

public interface ReactApplication
{
  ReactNativeHost getReactNativeHost();
}
