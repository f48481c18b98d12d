/*
 * Stand-in for React Native's Arguments: makes maps for JS and turns JS maps into Bundles.
 */
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.Map;

public class Arguments
{
  public static WritableMap createMap()
  {
    return new WritableMap();
  }

  public static Bundle toBundle(ReadableMap map)
  {
    if (map == null)
      return null;
    Bundle bundle = new Bundle();
    for (Map.Entry<String, Object> entry : map.mValues.entrySet())
    {
      Object value = entry.getValue();
      // Numbers go into the Bundle as ints in this stub, unlike React Native, which stores every
      // number as a double.
      if (value instanceof ReadableMap)
        bundle.putBundle(entry.getKey(), toBundle((ReadableMap) value));
      else if (value instanceof Boolean)
        bundle.putBoolean(entry.getKey(), (Boolean) value);
      else if (value instanceof Integer)
        bundle.putInt(entry.getKey(), (Integer) value);
      else
        bundle.putString(entry.getKey(), (String) value);
    }
    return bundle;
  }
}
