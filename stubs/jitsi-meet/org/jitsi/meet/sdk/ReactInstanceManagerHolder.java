/*
 * Stand-in for the Jitsi Meet SDK's ReactInstanceManagerHolder: keeps the builder listener the app
 * sets, for every later build of the SDK's React Native instance.
 */
package org.jitsi.meet.sdk;

public class ReactInstanceManagerHolder
{
  private static ReactInstanceManagerBuilderListener sBuilderListener;

  public static void setBuilderListener(ReactInstanceManagerBuilderListener listener)
  {
    sBuilderListener = listener;
  }
}
