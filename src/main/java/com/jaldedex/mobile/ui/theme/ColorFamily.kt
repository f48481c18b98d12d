/*
 * Holds four related colors behind private fields. Equality, hashing and text form are defined by
 * hand over all four, so two families with the same colors compare equal.
 */
package com.jaldedex.mobile.ui.theme

import androidx.compose.ui.graphics.Color

class ColorFamily(
    private val color: Color,
    private val onColor: Color,
    private val colorContainer: Color,
    private val onColorContainer: Color,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is ColorFamily) return false

        if (color != other.color) return false
        if (onColor != other.onColor) return false
        if (colorContainer != other.colorContainer) return false
        if (onColorContainer != other.onColorContainer) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds the four hashes in field order with multiplier 31, matching the fields that
        // `equals` compares.
        var result = color.hashCode()
        result = 31 * result + onColor.hashCode()
        result = 31 * result + colorContainer.hashCode()
        result = 31 * result + onColorContainer.hashCode()
        return result
    }

    override fun toString(): String {
        return "ColorFamily(color=$color, onColor=$onColor, " +
                "colorContainer=$colorContainer, onColorContainer=$onColorContainer)"
    }
}
