/*
 * Sends a GraphQL mutation that marks a project's nodes completed or not completed, throwing on
 * failure. Each call wraps its arguments and a fresh random client mutation id in the companion's
 * serializable input classes, encodes them to JSON, and passes the mutation text plus that JSON to
 * NetworkClient.getRequest. Only the status code and whether the body is empty are checked.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import android.content.Context
import com.jaldedex.mobile.util.NetworkClient
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CompleteTasksRepo(context: Context) {

    companion object {
        /**
         * ${'$'} yields a literal dollar sign, so the GraphQL variable reaches the server instead
         * of being taken as Kotlin interpolation.
         */
        private const val ProjectNodesCompletionUpdateMutation = """  mutation ProjectNodesCompletionUpdateMutation(
  ${'$'}input: ProjectNodesCompletionUpdateInput!
) {
  projectNodesCompletionUpdate(input: ${'$'}input) {
    clientMutationId
  }
}"""

        @Serializable
        data class ProjectNodesCompletionUpdateInput(val clientMutationId: String, val projectId: String, val nodeIds: List<String>, val completed: Boolean)

        @Serializable
        data class ProjectNodesCompletionUpdateVariables(val input: ProjectNodesCompletionUpdateInput)
    }

    private val networkClient = NetworkClient(context)
    private val jsonBuilder = Json { ignoreUnknownKeys = true }

    fun completeTask(projectId: String, nodeIds: List<String>, completed: Boolean){
        val clientMutationId = UUID.randomUUID().toString()
        val variables = ProjectNodesCompletionUpdateVariables(
            ProjectNodesCompletionUpdateInput(
                clientMutationId,
                projectId,
                nodeIds,
                completed
            )
        )
        // A null result throws; otherwise the pair splits into status code and body.
        val (code, body) = networkClient.getRequest(ProjectNodesCompletionUpdateMutation, jsonBuilder.encodeToString(ProjectNodesCompletionUpdateVariables.serializer(), variables)) ?: throw Exception("Empty response object")
        if(code != 200){
            throw Exception("Invalid response code: $code\n$body")
        }
        if(body.isEmpty()){
            throw Exception("Mutation response is empty")
        }
    }

}
