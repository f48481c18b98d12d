/*
 * Glance modifier extensions that round app widget corners. On API 31 and above they use the
 * system widget radius dimensions or cornerRadius. On older releases they use fixed dp radii or a
 * pre-drawn rounded bitmap as the background.
 */
package com.jaldedex.mobile.ui.appWidgets

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toBitmap
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.height
import androidx.glance.layout.width

fun GlanceModifier.appWidgetBackgroundCornerRadius(): GlanceModifier {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        cornerRadius(android.R.dimen.system_app_widget_background_radius)
    } else {
        // For Android 11 and below, use a fixed size
        cornerRadius(16.dp)
    }
}

/**
 * The inner radius is half the fallback outer radius, so content nested in the background gets
 * tighter corners.
 */
fun GlanceModifier.appWidgetInnerCornerRadius(): GlanceModifier {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        cornerRadius(android.R.dimen.system_app_widget_inner_radius)
    } else {
        // For Android 11 and below, use a fixed size
        cornerRadius(8.dp)
    }
}

/**
 * Applies background, corner radius, width and height together, with color as an ARGB int and
 * sizes in dp. In both branches alpha replaces the color's own alpha component instead of
 * multiplying it.
 */
fun GlanceModifier.cornerRadiusCompat(
    radius: Int,
    color: Int,
    width: Int,
    height: Int,
    alpha: Float = 1f
): GlanceModifier {
    var modifier = this
    modifier =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            modifier
                .background(Color(color).copy(alpha = alpha))
                .cornerRadius(radius.dp)
                .width(width.dp)
                .height(height.dp)
        } else {
            // Older versions draw the rounded background into a bitmap
            val px = 2 * radius
            // The eight values are the x and y radii of the four corners; the null inset and inner
            // radii give a solid filled shape.
            val drawable =
                ShapeDrawable(
                    RoundRectShape(
                        floatArrayOf(
                            px.toFloat(),
                            px.toFloat(),
                            px.toFloat(),
                            px.toFloat(),
                            px.toFloat(),
                            px.toFloat(),
                            px.toFloat(),
                            px.toFloat(),
                        ),
                        null,
                        null
                    )
                )
            // An alpha of 0.5 gives (255 * 0.5).toInt() = 127.
            drawable.paint.color = ColorUtils.setAlphaComponent(color, (255 * alpha).toInt())

            modifier
                .background(ImageProvider(drawable.toBitmap(2 * width, 2 * height)))
                .width(width.dp)
                .height(height.dp)
        }

    return modifier
}
