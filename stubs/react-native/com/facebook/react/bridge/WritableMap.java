/*
 * Stand-in for React Native's WritableMap: a JS object built by native code, holding what is put
 * in it.
 */
package com.facebook.react.bridge;

public class WritableMap extends ReadableMap
{
  public void putBoolean(String key, boolean value)
  {
    mValues.put(key, value);
  }

  public void putInt(String key, int value)
  {
    mValues.put(key, value);
  }

  public void putString(String key, String value)
  {
    mValues.put(key, value);
  }

  public void putMap(String key, ReadableMap value)
  {
    mValues.put(key, value);
  }
}
