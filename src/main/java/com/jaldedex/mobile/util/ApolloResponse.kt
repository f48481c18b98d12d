/*
 * Holds an integer code together with a response string.
 */
package com.jaldedex.mobile.util

data class ApolloResponse(
    val code: Int,
    val response: String,
)
