/*
 * Serializable sealed shortcut model whose only variant, QuickActions, carries an id.
 */
package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Deprecated("")
sealed class Shortcut {
    /**
     * Its private type maps to key shortcut_type and defaults to quick-actions.
     */
    @Serializable
    data class QuickActions(
        val id: String,
        @SerialName("shortcut_type") private val type: String = "quick-actions"
    ) : Shortcut()
}
