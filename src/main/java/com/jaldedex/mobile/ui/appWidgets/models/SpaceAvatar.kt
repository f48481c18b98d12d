package com.jaldedex.mobile.ui.appWidgets.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class WorkspaceSchema {
    /**
     * Polymorphic encoding adds the class discriminator, "type" by default, so each subclass's own
     * kind is serialized as "avatar_type" to avoid a clash.
     */
    @Serializable
    sealed class SpaceAvatar {
        /**
         * Defaulted type values are omitted when encoding unless encodeDefaults is enabled.
         */
        @Serializable
        data class JaldedexBuiltIn(
            val icon: Int,
            @SerialName("avatar_type")
            val type: String = "jaldedexBuiltIn"
        ) : SpaceAvatar()

        @Serializable
        data class Emoji(
            val emoji: String,
            @SerialName("avatar_type")
            val type: String = "emoji"
        ) : SpaceAvatar()

        @Serializable
        data class Custom(
            val url: String,
            @SerialName("avatar_type")
            val type: String = "custom"
        ) : SpaceAvatar()
    }
}
