/*
 * Gives typed access to the widget_tasks layout: a task button, an empty-state text, a filter type
 * text, a task counter, a description block, a task image, a task list and a title bar, all under
 * a RelativeLayout root. inflate loads the layout and passes the root to bind, which resolves each
 * view by id in a fixed order. The binding is built only when all are found; otherwise bind throws
 * NullPointerException with the resource name of the first missing id.
 */
package com.jaldedex.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaldedex.mobile.R;

public final class WidgetTasksBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnTask;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView filterType;

  @NonNull
  public final TextView taskCounter;

  @NonNull
  public final LinearLayout taskDescription;

  @NonNull
  public final ImageView taskImage;

  @NonNull
  public final ListView taskList;

  /**
   * The root itself, so widget and getRoot() return the same object; widgetTitle, by contrast, is
   * a separate RelativeLayout found by id.
   */
  @NonNull
  public final RelativeLayout widget;

  @NonNull
  public final RelativeLayout widgetTitle;

  /**
   * Private; bind is the only caller and passes the root twice, as rootView and as widget.
   */
  private WidgetTasksBinding(@NonNull RelativeLayout rootView, @NonNull Button btnTask,
      @NonNull TextView emptyText, @NonNull TextView filterType, @NonNull TextView taskCounter,
      @NonNull LinearLayout taskDescription, @NonNull ImageView taskImage,
      @NonNull ListView taskList, @NonNull RelativeLayout widget,
      @NonNull RelativeLayout widgetTitle) {
    this.rootView = rootView;
    this.btnTask = btnTask;
    this.emptyText = emptyText;
    this.filterType = filterType;
    this.taskCounter = taskCounter;
    this.taskDescription = taskDescription;
    this.taskImage = taskImage;
    this.taskList = taskList;
    this.widget = widget;
    this.widgetTitle = widgetTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTasksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTasksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view as the layout root; the parent, if any, only
    // supplies layout params.
    View root = inflater.inflate(R.layout.widget_tasks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTasksBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Lookups stop at the first null and break to the throw after this block, so only one missing
    // id is ever reported per call.
    missingId: {
      id = R.id.btn_task;
      Button btnTask = rootView.findViewById(id);
      if (btnTask == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = rootView.findViewById(id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.filter_type;
      TextView filterType = rootView.findViewById(id);
      if (filterType == null) {
        break missingId;
      }

      id = R.id.task_counter;
      TextView taskCounter = rootView.findViewById(id);
      if (taskCounter == null) {
        break missingId;
      }

      id = R.id.task_description;
      LinearLayout taskDescription = rootView.findViewById(id);
      if (taskDescription == null) {
        break missingId;
      }

      id = R.id.task_image;
      ImageView taskImage = rootView.findViewById(id);
      if (taskImage == null) {
        break missingId;
      }

      id = R.id.taskList;
      ListView taskList = rootView.findViewById(id);
      if (taskList == null) {
        break missingId;
      }

      // Cast without a lookup and before widget_title, so a root that is not a RelativeLayout
      // throws ClassCastException here even if widget_title is also absent.
      RelativeLayout widget = (RelativeLayout) rootView;

      id = R.id.widget_title;
      RelativeLayout widgetTitle = rootView.findViewById(id);
      if (widgetTitle == null) {
        break missingId;
      }

      return new WidgetTasksBinding((RelativeLayout) rootView, btnTask, emptyText, filterType,
          taskCounter, taskDescription, taskImage, taskList, widget, widgetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
