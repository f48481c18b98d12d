/*
 * Stand-in for React Native's ReadableMap: a JS object handed to native code, read by key.
 */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap
{
  final Map<String, Object> mValues = new LinkedHashMap<>();

  public boolean hasKey(String name)
  {
    return mValues.containsKey(name);
  }

  public String getString(String name)
  {
    return (String) mValues.get(name);
  }

  public boolean getBoolean(String name)
  {
    return (Boolean) mValues.get(name);
  }

  public ReadableMap getMap(String name)
  {
    return (ReadableMap) mValues.get(name);
  }
}
