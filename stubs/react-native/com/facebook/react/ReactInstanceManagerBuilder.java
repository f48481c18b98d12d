/*
 * Stand-in for React Native's ReactInstanceManagerBuilder. The app only hands it on, unchanged,
 * from the Jitsi Meet SDK's builder listener.
 */
package com.facebook.react;

public class ReactInstanceManagerBuilder
{
}
