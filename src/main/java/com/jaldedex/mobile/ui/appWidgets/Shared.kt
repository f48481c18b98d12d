/*
 * Derives widget dimensions from AppWidgetManager option bundles and provider info. Landscape
 * pairs the max width with the min height, and portrait pairs the min width with the max height.
 * Either extractor returns null when a value is missing or zero. appWidgetMinSize gives the
 * smallest size the provider info allows.
 */
package com.jaldedex.mobile.ui.appWidgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.os.Bundle

object Shared {

  fun Bundle.extractLandscapeSize(): WidgetSize? {
    val minHeight = getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
    val maxWidth = getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
    // getInt defaults to 0, so zero is treated as absent.
    return if (minHeight != 0 && maxWidth != 0) {
      WidgetSize(width = maxWidth, height = minHeight)
    } else {
      null
    }
  }

  fun Bundle.extractPortraitSize(): WidgetSize? {
    val maxHeight = getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
    val minWidth = getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
    return if (maxHeight != 0 && minWidth != 0) {
      WidgetSize(width = minWidth, height = maxHeight)
    } else {
      null
    }
  }

  fun appWidgetMinSize(context: Context, appWidgetId: Int): WidgetSize {
    val info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)
    return info.run {
      // A resize minimum counts only when resizing is allowed in that direction; otherwise
      // Int.MAX_VALUE makes minOf keep the declared minimum. For example, minWidth 110 with
      // minResizeWidth 40 gives 40 if horizontal resizing is allowed and 110 if not.
      val minParentWidth =
          minOf(
              minWidth,
              if ((resizeMode and AppWidgetProviderInfo.RESIZE_HORIZONTAL) != 0) minResizeWidth
              else Int.MAX_VALUE)

      val minParentHeight =
          minOf(
              minHeight,
              if ((resizeMode and AppWidgetProviderInfo.RESIZE_VERTICAL) != 0) minResizeHeight
              else Int.MAX_VALUE)

      WidgetSize(minParentWidth, minParentHeight)
    }
  }
}
