/*
 * Gives each widget collection request a TaskServiceFactory built from the application context and
 * incoming intent.
 */
package com.jaldedex.mobile.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTasksService extends RemoteViewsService {

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    return new TaskServiceFactory(this.getApplicationContext(), intent);
  }
}
