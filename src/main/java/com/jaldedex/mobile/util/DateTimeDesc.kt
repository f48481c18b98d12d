package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only date is required; time and timezone default to null when absent.
 */
@Serializable
@SerialName("com.jaldedex.mobile.util.GraphQLSchema.DateTimeDesc")
data class DateTimeDesc(
    val date: String,
    val time: String? = null,
    val timezone: String? = null
)
