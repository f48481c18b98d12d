/*
 * Gives typed access to the views of one widget_item row: a header text, a progress bar, a project
 * border frame with a text icon and a default image icon, and a time text. inflate loads the
 * layout and passes its root to bind, which resolves each view by id. The binding is built only
 * when all are present; otherwise bind throws with the missing id's resource name. The row field
 * is not looked up but is the root itself.
 */
package com.jaldedex.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jaldedex.mobile.R;

public final class WidgetItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView header;

  /**
   * Same object as rootView; bind assigns the cast root to both.
   */
  @NonNull
  public final LinearLayout itemRow;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout projectBorder;

  @NonNull
  public final TextView projectIcon;

  @NonNull
  public final ImageView projectIconDefault;

  @NonNull
  public final TextView time;

  private WidgetItemBinding(@NonNull LinearLayout rootView, @NonNull TextView header,
      @NonNull LinearLayout itemRow, @NonNull ProgressBar progressBar,
      @NonNull FrameLayout projectBorder, @NonNull TextView projectIcon,
      @NonNull ImageView projectIconDefault, @NonNull TextView time) {
    this.rootView = rootView;
    this.header = header;
    this.itemRow = itemRow;
    this.progressBar = progressBar;
    this.projectBorder = projectBorder;
    this.projectIcon = projectIcon;
    this.projectIconDefault = projectIconDefault;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the row's root rather than the parent;
    // attaching happens in the next step.
    View root = inflater.inflate(R.layout.widget_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetItemBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out to the throw after the block, so the id reported is the first
    // missing one in this order: header, progressBar, project_border, project_icon,
    // project_icon_default, time.
    missingId: {
      id = R.id.header;
      TextView header = rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      // The cast happens before the remaining lookups, so a root that is not a LinearLayout fails
      // with ClassCastException even when later views are missing.
      LinearLayout itemRow = (LinearLayout) rootView;

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.project_border;
      FrameLayout projectBorder = rootView.findViewById(id);
      if (projectBorder == null) {
        break missingId;
      }

      id = R.id.project_icon;
      TextView projectIcon = rootView.findViewById(id);
      if (projectIcon == null) {
        break missingId;
      }

      id = R.id.project_icon_default;
      ImageView projectIconDefault = rootView.findViewById(id);
      if (projectIconDefault == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = rootView.findViewById(id);
      if (time == null) {
        break missingId;
      }

      return new WidgetItemBinding((LinearLayout) rootView, header, itemRow, progressBar,
          projectBorder, projectIcon, projectIconDefault, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
