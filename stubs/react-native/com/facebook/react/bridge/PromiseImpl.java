/*
 * Stand-in for React Native's PromiseImpl, the Promise the host passes to a module method. It
 * settles once, as a JS promise does, and records how.
 */
package com.facebook.react.bridge;

public class PromiseImpl implements Promise
{
  private boolean mSettled;
  private boolean mResolved;
  private Object mValue;
  private String mCode;
  private String mMessage;

  @Override
  public void resolve(Object value)
  {
    if (mSettled)
      return;
    mSettled = true;
    mResolved = true;
    mValue = value;
  }

  @Override
  public void reject(String code, String message)
  {
    if (mSettled)
      return;
    mSettled = true;
    mCode = code;
    mMessage = message;
  }

  public boolean isSettled()
  {
    return mSettled;
  }

  public boolean isResolved()
  {
    return mResolved;
  }

  public Object getValue()
  {
    return mValue;
  }

  public String getCode()
  {
    return mCode;
  }

  public String getMessage()
  {
    return mMessage;
  }
}
