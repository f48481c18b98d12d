/*
 * Stand-in for the Jitsi Meet SDK's ReactInstanceManagerBuilderListener: lets the app change the
 * builder of the SDK's React Native instance before it is built.
 */
package org.jitsi.meet.sdk;

import com.facebook.react.ReactInstanceManagerBuilder;

public interface ReactInstanceManagerBuilderListener
{
  ReactInstanceManagerBuilder onBuild(ReactInstanceManagerBuilder builder);
}
