package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

class GraphQLSchema {

    /**
     * Every field defaults to null, so absent JSON keys still decode.
     */
    @Serializable
    data class SpaceAgentFiltering(
        val spaceId: String? = null,
        val query: String? = null
    )

    @Serializable
    data class SpaceAvatar(
        val hdpi: Image? = null,
        val xhdpi: Image? = null
    )
}
