/*
 * Gives typed access to one widget_task_item row: a checkbox frame, an end date text and a header
 * text, with the row itself being the LinearLayout root. inflate loads the layout and passes its
 * root to bind, which looks up the three views in order and builds the binding only when all
 * exist.
 */
package com.jaldedex.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaldedex.mobile.R;

public final class WidgetTaskItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout checkbox;

  @NonNull
  public final TextView endDate;

  @NonNull
  public final TextView header;

  /**
   * Holds the same LinearLayout as rootView; bind casts the root into both fields.
   */
  @NonNull
  public final LinearLayout itemRow;

  private WidgetTaskItemBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout checkbox,
      @NonNull TextView endDate, @NonNull TextView header, @NonNull LinearLayout itemRow) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.endDate = endDate;
    this.header = header;
    this.itemRow = itemRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTaskItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTaskItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_task_item, parent, false);
    // attachToParent true needs a non-null parent; the view is added here because the inflate call
    // above never attaches it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTaskItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // Breaking out of this block skips the return; with checkbox present but end_date absent, for
    // example, id still holds end_date when the throw below reads it.
    missingId: {
      id = R.id.checkbox;
      FrameLayout checkbox = rootView.findViewById(id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.end_date;
      TextView endDate = rootView.findViewById(id);
      if (endDate == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      LinearLayout itemRow = (LinearLayout) rootView;

      return new WidgetTaskItemBinding((LinearLayout) rootView, checkbox, endDate, header, itemRow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
