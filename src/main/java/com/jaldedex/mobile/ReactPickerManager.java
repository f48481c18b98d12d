package com.jaldedex.mobile;

import com.facebook.react.uimanager.ViewManager;

/**
 * Base of the picker view managers: each makes ReactPicker views in its own Spinner mode.
 */
public abstract class ReactPickerManager extends ViewManager<ReactPicker, Object>
{
}
