package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

object GraphQLSchema {
    /**
     * Both fields are nullable with null defaults, so decoding tolerates responses omitting either
     * one.
     */
    @Serializable
    data class DocumentInfo(
        val stats: DocumentInfoStats? = null,
        val title: String? = null,
    )

    /**
     * Every field defaults to null, so a filter built without arguments leaves all four criteria
     * unset.
     */
    @Serializable
    data class DocumentFiltering(
        private val archived: Boolean? = null,
        private val assignees: List<String>? = null,
        private val tags: List<String>? = null,
        private val templated: Boolean? = null,
    )
}
