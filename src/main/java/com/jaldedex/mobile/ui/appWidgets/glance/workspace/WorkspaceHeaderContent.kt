/*
 * Lays out the widget's header as a tappable space avatar followed by a single-line name. It runs
 * in a RowScope, so both pieces sit side by side in the caller's Row. What the avatar shows
 * depends on the space's avatar type. Both space colors come from the caller and are not worked
 * out here.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema

/**
 * Header row content for the workspace widget, drawn inside its Row: a 32dp avatar box followed by
 * the name.
 *
 * The avatar box carries space.id under WORKSPACE_KEY so the callback knows which workspace to
 * open.
 */
@Composable
internal fun RowScope.WorkspaceHeaderContent(
    spaceColor: ColorProvider,
    space: WorkspaceSchema.Space,
    name: String,
    onSpaceColor: ColorProvider
) {
    // Space avatar; tapping it opens the workspace through the deep link callback.
    Box(
        modifier = GlanceModifier
            .size(32.dp)
            .background(spaceColor)
            .cornerRadius(12.dp)
            .clickable(
                actionRunCallback<WorkspaceDeepLinkActionCallback>(
                    actionParametersOf(
                        WorkspaceDeepLinkActionCallback.WORKSPACE_KEY to space.id
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Picks the avatar contents by type: a built-in icon, an emoji, or, for any other avatar
        // value, the first character of name.
        when (val avatar = space.avatars) {
            is WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn -> {
                // The icon is drawn at 16dp inside the 32dp box and tinted with onSpaceColor, the
                // same color the fallback letter uses. contentDescription is null, so
                // accessibility services do not announce it.
                Image(
                    provider = ImageProvider(avatar.icon),
                    contentDescription = null,
                    modifier = GlanceModifier.size(16.dp),
                    colorFilter = ColorFilter.tint(onSpaceColor)
                )
            }

            is WorkspaceSchema.SpaceAvatar.Emoji -> {
                // Unlike the other branches, this one sets no color, so the emoji draws with its
                // own glyph colors.
                Text(
                    text = avatar.emoji,
                    style = TextStyle(
                        fontSize = 14.sp
                    )
                )
            }

            else -> {
                // name.first() throws on an empty string, so this fallback needs a non-empty name.
                Text(
                    text = name.first().toString(),
                    style = TextStyle(
                        color = onSpaceColor,
                        fontSize = 14.sp
                    )
                )
            }
        }
    }
    // Fixed 8dp gap between the avatar and the name.
    Spacer(modifier = GlanceModifier.width(8.dp))
    // The name has no click action of its own here, and maxLines = 1 keeps a long name to a single
    // line in the header.
    Text(
        text = name,
        style = TextStyle(
            color = GlanceTheme.colors.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        ),
        maxLines = 1
    )
}
