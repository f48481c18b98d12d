/*
 * Stand-in for React Native's ReadableArray: a JS array handed to native code. The app's only
 * method that takes one leaves it unread.
 */
package com.facebook.react.bridge;

public interface ReadableArray
{
}
