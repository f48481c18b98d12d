/*
 * Holds the serializable data for widget shortcuts: a quick-actions entry or a space agent with a
 * name and an optional avatar, which is an image URL or an emoji.
 */
package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object ShortcutsSchema {

    @Serializable
    sealed class AgentAvatar {
        @Serializable
        data class Custom(
            val url: String,
            @SerialName("avatar_type") private val type: String = "custom"
        ) : AgentAvatar()

        @Serializable
        data class Emoji(
            val emoji: String,
            @SerialName("avatar_type") private val type: String = "emoji"
        ) : AgentAvatar()
    }

    @Serializable
    sealed class Shortcut {

        /**
         * Both shortcut kinds carry an id, so callers can read it without checking the subtype.
         */
        abstract val id: String

        @Serializable
        data class QuickActions(
            override val id: String,
            @SerialName("shortcut_type") private val type: String = "quick-actions"
        ) : Shortcut()

        @Serializable
        data class SpaceAgent(
            override val id: String,
            val name: String,
            val avatar: AgentAvatar? = null,
            @SerialName("shortcut_type") private val type: String = "agents"
        ) : Shortcut()
    }
}
