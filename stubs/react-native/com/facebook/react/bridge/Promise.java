/*
 * Stand-in for React Native's Promise: how a module method answers JS, resolved with a value or
 * rejected with a code and message.
 */
package com.facebook.react.bridge;

public interface Promise
{
  void resolve(Object value);

  void reject(String code, String message);
}
