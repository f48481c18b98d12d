package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent JSON keys decode without error.
 */
@Serializable
data class Space(
    val id: String? = null,
    val name: String? = null,
    val color: String? = null,
    val parent_membership: Membership? = null,
    val preferences: SpacePreferences? = null,
    val documents_v2: DocumentConnection? = null,
)
