/*
 * Serializable variables holding a required first count and an optional after, defaulting to null.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import kotlinx.serialization.Serializable

@Serializable
data class DocumentConnectionVariables(
  val first: Int,
  val after: String? = null
)
