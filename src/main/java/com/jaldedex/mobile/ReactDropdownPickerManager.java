/*
 * Registers a React Native view manager named "DropdownPicker" that builds ReactPicker views in
 * Spinner dropdown mode, taking all other behavior from ReactPickerManager.
 */
package com.jaldedex.mobile;

import android.widget.Spinner;

import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;

@ReactModule(name = ReactDropdownPickerManager.REACT_CLASS)
public class ReactDropdownPickerManager extends ReactPickerManager
{
  public static final String REACT_CLASS = "DropdownPicker";

  @Override
  protected ReactPicker createViewInstance(ThemedReactContext reactContext)
  {
    return new ReactPicker(reactContext, Spinner.MODE_DROPDOWN);
  }

  @Override
  public String getName()
  {
    return REACT_CLASS;
  }
}
