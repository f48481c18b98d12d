/*
 * Wraps the widget task configuration screen's layout so its views can be reached as typed fields
 * instead of repeated lookups. Both inflate overloads load activity_widget_tasks_config and pass
 * the resulting root to bind, which finds the confirm button, the filter radio group, the demo
 * image and four filter radio buttons. A caller that already holds an inflated root can call bind
 * directly. An instance is built only after every lookup succeeds, and its final fields stay tied
 * to that one view tree.
 */
package com.jaldedex.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.viewbinding.ViewBinding;

import com.jaldedex.mobile.R;

public final class ActivityWidgetTasksConfigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton confirmButton;

  @NonNull
  public final RadioGroup filterGroup;

  @NonNull
  public final AppCompatImageView imageDemo;

  @NonNull
  public final AppCompatRadioButton radioNoDate;

  @NonNull
  public final AppCompatRadioButton radioPastDue;

  @NonNull
  public final AppCompatRadioButton radioToday;

  @NonNull
  public final AppCompatRadioButton radioUpcoming;

  /**
   * Private, so every instance comes from bind with all seven views already found.
   */
  private ActivityWidgetTasksConfigBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton confirmButton, @NonNull RadioGroup filterGroup,
      @NonNull AppCompatImageView imageDemo, @NonNull AppCompatRadioButton radioNoDate,
      @NonNull AppCompatRadioButton radioPastDue, @NonNull AppCompatRadioButton radioToday,
      @NonNull AppCompatRadioButton radioUpcoming) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.filterGroup = filterGroup;
    this.imageDemo = imageDemo;
    this.radioNoDate = radioNoDate;
    this.radioPastDue = radioPastDue;
    this.radioToday = radioToday;
    this.radioUpcoming = radioUpcoming;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWidgetTasksConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWidgetTasksConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout's own root, which bind needs; a non-null
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.activity_widget_tasks_config, parent, false);
    // A true flag with a null parent fails here, since addView is called on the parent directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWidgetTasksConfigBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // The block can only be left early by break, which skips the return and lands on the throw
    // with id naming the missing view; the first absent view in this order is the one reported.
    missingId: {
      id = R.id.confirm_button;
      AppCompatImageButton confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.filter_group;
      RadioGroup filterGroup = rootView.findViewById(id);
      if (filterGroup == null) {
        break missingId;
      }

      id = R.id.image_demo;
      AppCompatImageView imageDemo = rootView.findViewById(id);
      if (imageDemo == null) {
        break missingId;
      }

      id = R.id.radio_noDate;
      AppCompatRadioButton radioNoDate = rootView.findViewById(id);
      if (radioNoDate == null) {
        break missingId;
      }

      id = R.id.radio_pastDue;
      AppCompatRadioButton radioPastDue = rootView.findViewById(id);
      if (radioPastDue == null) {
        break missingId;
      }

      id = R.id.radio_today;
      AppCompatRadioButton radioToday = rootView.findViewById(id);
      if (radioToday == null) {
        break missingId;
      }

      id = R.id.radio_upcoming;
      AppCompatRadioButton radioUpcoming = rootView.findViewById(id);
      if (radioUpcoming == null) {
        break missingId;
      }

      // If the root handed to bind is not a LinearLayout, this cast throws ClassCastException
      // instead of the missing-view error.
      return new ActivityWidgetTasksConfigBinding((LinearLayout) rootView, confirmButton,
          filterGroup, imageDemo, radioNoDate, radioPastDue, radioToday, radioUpcoming);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
