package com.jaldedex.mobile;

import android.content.Context;
import android.widget.Spinner;

/**
 * The native picker view: a Spinner shown in the mode its view manager chooses.
 */
public class ReactPicker extends Spinner
{
  public ReactPicker(Context context, int mode)
  {
    // mode is a Spinner mode (dialog or dropdown) and is passed on unchanged.
    super(context, mode);
  }
}
