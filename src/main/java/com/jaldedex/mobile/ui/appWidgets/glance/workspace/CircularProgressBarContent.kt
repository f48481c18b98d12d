/*
 * Builds a project's progress indicator from a prebuilt RemoteViews ring plus a marker, which is
 * either the project's avatar text or a tinted fallback icon.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.size
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.jaldedex.mobile.R

/**
 * Progress ring with the project avatar on top, or the default project icon when there is no avatar.
 */
@Composable
internal fun CircularProgressBarContent(
    remoteViews: RemoteViews,
    avatar: String?,
) {
    // Emitted first and stretched to full size. When the caller hosts these children in a Box, the
    // marker emitted next is drawn over the ring.
    AndroidRemoteViews(
        remoteViews = remoteViews,
        modifier = GlanceModifier.fillMaxSize(),
    )

    // Both null and an empty string count as no avatar and fall through to the icon.
    if (!avatar.isNullOrEmpty()) {
        Text(
            text = avatar,
            style =
                TextStyle(
                    color = GlanceTheme.colors.onSurfaceVariant,
                    fontSize = 14.sp,
                ),
        )
    } else {
        // The icon is tinted with the same onSurfaceVariant color and sized 14dp to match the 14sp
        // avatar text. It is decorative, so it has no content description.
        Image(
            provider = ImageProvider(R.drawable.ic_project_small),
            contentDescription = null,
            modifier = GlanceModifier.size(14.dp),
            colorFilter = ColorFilter.tint(GlanceTheme.colors.onSurfaceVariant),
        )
    }
}
