/*
 * Stand-in for react-native-notifications' AppLifecycleFacade, the library's view of the app's
 * lifecycle that it hands to each push notification. Nothing here asks it anything.
 */
package com.wix.reactnativenotifications.core;

public class AppLifecycleFacade
{
}
