/*
 * Holds a background colour provider and the provider for content drawn over it.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.glance.unit.ColorProvider

internal data class SpaceColor(
    val spaceColor: ColorProvider,
    val onSpaceColor: ColorProvider,
)
