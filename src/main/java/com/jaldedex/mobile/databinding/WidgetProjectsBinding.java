/*
 * Gives typed access to the widget_projects layout: a title text, an empty-state text and a list
 * view inside a RelativeLayout root. inflate loads the layout and hands the root to bind, which
 * resolves the three views by id and throws with the resource name of the first one it cannot
 * find.
 */
package com.jaldedex.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaldedex.mobile.R;

public final class WidgetProjectsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView appwidgetText;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ListView list;

  /**
   * Refers to the root itself, so widget and getRoot() return the same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout widget;

  private WidgetProjectsBinding(@NonNull RelativeLayout rootView, @NonNull TextView appwidgetText,
      @NonNull TextView emptyText, @NonNull ListView list, @NonNull RelativeLayout widget) {
    this.rootView = rootView;
    this.appwidgetText = appwidgetText;
    this.emptyText = emptyText;
    this.list = list;
    this.widget = widget;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetProjectsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetProjectsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the layout's root, not the parent, so bind
    // looks up views in the right tree.
    View root = inflater.inflate(R.layout.widget_projects, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetProjectsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.appwidget_text;
      TextView appwidgetText = rootView.findViewById(id);
      if (appwidgetText == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = rootView.findViewById(id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      // Taken from the root rather than by id and only reached after all three lookups succeed; it
      // throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout widget = (RelativeLayout) rootView;

      return new WidgetProjectsBinding((RelativeLayout) rootView, appwidgetText, emptyText, list,
          widget);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
