package com.jaldedex.mobile.ui.appWidgets.repository

import android.content.Context
import android.util.Log
import com.jaldedex.mobile.util.GraphQLSchema
import com.jaldedex.mobile.util.NetworkClient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A repo object to access agents.
 */
class SpaceAgentsRepo(context: Context) {

    /**
     * A [Json] object to perform serialization and deserialization related to the GraphQL
     * backend we are communicating with
     */
    private val jsonBuilder = Json {
        encodeDefaults = true
    }

    /**
     * A [NetworkClient] used to perform network requests if cookie data is available,
     * an instance of should be made, if no cookie data is found,
     * a value of `null` will be left intact eliminating the need for further request handling
     */
    private val networkClient: NetworkClient? = if (NetworkClient.isCookiesAvailable(context.applicationContext)) {
        NetworkClient(context.applicationContext)
    } else {
        null
    }

    fun getSpaceAgents(variables: SpaceAgentsVariables = SpaceAgentsVariables()): List<GraphQLSchema.SpaceAgent> {
        if (networkClient == null) {
            Log.e("SpaceAgentsRepo", "networkClient is null")
            return emptyList()
        }

        val spaceAgentsQuery =
            """
      query SpaceAgentsQuery(${'$'}first: Int, ${'$'}after: String, ${'$'}filterby: SpaceAgentFiltering) {
        spaceAgents(first: ${'$'}first, after: ${'$'}after, filterby: ${'$'}filterby) {
          edges {
            cursor
            node {
              id
              name
              space_id
              avatar
            }
          }
          totalCount
        }
      }
    """

        val variablesJsonStr = jsonBuilder.encodeToString(variables)

        return networkClient.getRequest(spaceAgentsQuery, variablesJsonStr).let { apolloResponse ->
            if (apolloResponse == null) {
                throw Exception("Empty response object")
            }

            // Unpack accordingly
            val (responseCode, responseBody) = apolloResponse

            if (responseCode != 200) {
                // Throw exception to indicate invalid response
                throw Exception("Invalid response code: $responseCode\n$responseBody")
            }

            if (responseBody.isEmpty()) {
                // Throw exception to indicate invalid response
                throw Exception("Empty response object")
            }

            // Decode the space agents results from the apollo response
            val results: SpaceAgentsResults = Json.decodeFromString<GraphQLSchema.ResponseData<SpaceAgentsResults>>(responseBody).data
            return getSpaceAgentsFromSpaceAgentConnection(results.spaceAgents)
        }
    }


    private fun getSpaceAgentsFromSpaceAgentConnection(spaceAgentConnection: GraphQLSchema.SpaceAgentConnection): List<GraphQLSchema.SpaceAgent> {
        val nodeFromEdges = mutableListOf<GraphQLSchema.SpaceAgent>()
        spaceAgentConnection.edges?.map { spaceAgentEdge ->
            spaceAgentEdge.node?.let { nodeFromEdges.add(it) }
        } ?: return emptyList()

        return nodeFromEdges.toList()
    }
}
