/*
 * Wraps app-widget content in a Glance theme and a full-size background container. The platform's
 * dynamic palette is used when the device offers it, and otherwise the app's own light and dark
 * schemes. On Android 12 and later a Glance Box draws the background. Older versions host the
 * content inside an XML layout through RemoteViews.
 */
package com.jaldedex.mobile.ui.appWidgets.theme

import android.os.Build
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.material3.ColorProviders
import com.google.android.material.color.DynamicColors
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.appWidgetBackgroundCornerRadius
import com.jaldedex.mobile.ui.theme.darkScheme
import com.jaldedex.mobile.ui.theme.lightScheme

object AppWidgetTheme {
    /**
     * Evaluated once, when the object is first used, and then reused for every widget composition.
     */
    private val isDynamicColorAvailable = DynamicColors.isDynamicColorAvailable()
    private val colorSchemeCompat = ColorProviders(light = lightScheme, dark = darkScheme)

    @Composable
    fun AppWidgetBackground(content: @Composable () -> Unit) {
        GlanceTheme(
            colors = (if (isDynamicColorAvailable) GlanceTheme.colors else colorSchemeCompat),
        ) {
            // API level S (31) is where the `appWidgetBackground` modifier and corner-radius
            // support apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .appWidgetBackground()
                        .background(GlanceTheme.colors.surface)
                        .appWidgetBackgroundCornerRadius(),
                    content = content,
                )
            else {
                val context = LocalContext.current

                // The content goes into the view with id `android.R.id.background` inside
                // `app_widget_background`, so that layout supplies the pre-S background.
                AndroidRemoteViews(
                    remoteViews = RemoteViews(context.packageName, R.layout.app_widget_background),
                    containerViewId = android.R.id.background,
                    modifier = GlanceModifier.fillMaxSize(),
                    content = content,
                )
            }
        }
    }
}
