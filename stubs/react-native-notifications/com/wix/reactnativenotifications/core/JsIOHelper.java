/*
 * Stand-in for react-native-notifications' JsIOHelper, the library's channel to JS that it hands
 * to each push notification. There is no JS here, and nothing sends through it.
 */
package com.wix.reactnativenotifications.core;

public class JsIOHelper
{
}
