/*
 * Loads the task summary shown in a widget from a GraphQL endpoint and caches it in shared
 * preferences, with one entry per set of space ids. getTasks reads the cached copy first so a
 * fallback state is ready. It then sends the query with today's and tomorrow's dates through
 * NetworkClient. When the response decodes, it turns each of the four task connections into a
 * TasksSection, saves the result and returns it. Writes and reads build the same cache key through
 * convertSpaceIdsSetToString.
 */
package com.jaldedex.mobile.ui.appWidgets.repository

import android.content.Context
import android.util.Log
import com.jaldedex.mobile.ui.appWidgets.glance.tasks.TasksInfoStateDefinition
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.util.GraphQLSchema
import com.jaldedex.mobile.util.NetworkClient
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TasksSummaryRepo(context: Context) {
    private val networkClient = NetworkClient(context)
    /**
     * ignoreUnknownKeys lets decoding skip fields that the target classes don't declare.
     * encodeDefaults makes default-valued variables such as completed = false and type = null
     * appear in the JSON, so every query variable is sent even when it equals its default.
     */
    private val jsonBuilder = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * All cached task lists share this one preferences file and are told apart only by the key
     * suffix.
     */
    private val sharedPreferences =
        context.getSharedPreferences("JALDEDEX_WIDGET_PREFS", Context.MODE_PRIVATE)

    /**
     * Returns live tasks when the request succeeds; on no response, a non-200 status, an empty
     * body or one that does not decode it falls back to the cached tasks for the same space set,
     * or Unavailable if nothing is cached.
     */
    fun getTasks(spaceIds: Set<String>): TasksSchema.TasksState {
        // The cache is read before any network call, so every early return below can hand back
        // this state as it is.
        val storeResults = getTasksFromStore(spaceIds)
        val storeState: TasksSchema.TasksState =
            if (storeResults != null) TasksSchema.TasksState.Available(storeResults)
            else TasksSchema.TasksState.Unavailable("Unable to fetch tasks")

        // An empty list makes the query filter by the user's own tasks instead of by spaces
        val spaceIdsList = if (spaceIds.contains(TasksInfoStateDefinition.MY_TASKS_FALLBACK.id)) emptyList()
        else spaceIds.toList()

        // Both dates come from the device's default time zone. atStartOfDay drops the time, and
        // plusDays rolls over month and year ends. For example, any moment on the last day of a
        // month gives that date for today and the first of the next month for tomorrow.
        val now = LocalDate.now().atStartOfDay()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")

        val today = formatter.format(now)
        val tomorrow = formatter.format(now.plusDays(1))

        // The query's $start is today's date and $end is tomorrow's; pastDue ends at $start, today
        // spans $start to $end, and upcoming begins at $end.
        val (statusCode, body) = networkClient.getRequest(
            TasksSummaryQuery,
            jsonBuilder.encodeToString(
                TasksSummaryVariables(
                    end = GraphQLSchema.DateTimeDesc(tomorrow),
                    start = GraphQLSchema.DateTimeDesc(today),
                    completed = false,
                    assignees = emptyList(),
                    spaceIds = spaceIdsList,
                    type = if (spaceIdsList.isEmpty()) FILTER_BY_MY_TASKS else null
                )
            )
        ) ?: return storeState

        // A body that still has status 200 but not the expected shape, such as an error payload,
        // falls back like a failed request.
        if (statusCode == 200 && body.isNotEmpty()) {
            // Only the data member of the response envelope is kept. A SerializationException logs
            // the raw body and returns the cached state.
            val result = try {
                jsonBuilder.decodeFromString<GraphQLSchema.ResponseData<TasksSummaryResults>>(body).data
            } catch (e: SerializationException) {
                Log.e("TasksSummaryRepo", body)
                return storeState
            }
            val tasks = TasksSchema.Tasks(
                pastDue = convertTaskConnectionToTasks(result.pastDue),
                today = convertTaskConnectionToTasks(result.today),
                upcoming = convertTaskConnectionToTasks(result.upcoming),
                noDate = convertTaskConnectionToTasks(result.noDate),
            )
            // The fresh result is saved before it is returned, so a later failed request for the
            // same set can fall back to it. apply() writes asynchronously.
            setTasksInStore(spaceIds, tasks)
            return TasksSchema.TasksState.Available(tasks)

        } else {
            // This branch covers any non-200 status and any empty body. The body is logged even
            // when it is empty.
            Log.e("TasksSummaryRepo", body)
            return storeState
        }
    }

    /**
     * A missing totalCount becomes 0 and missing edges become an empty list. totalCount is the
     * server's count, while each section is limited to 25 edges by the query, so totalCount can be
     * larger than tasks.size.
     */
    private fun convertTaskConnectionToTasks(connection: GraphQLSchema.TaskConnection): TasksSchema.TasksSection {
        return TasksSchema.TasksSection(
            totalCount = connection.totalCount ?: 0,
            tasks = (connection.edges ?: emptyList()).mapNotNull {
                // Edges without a node are dropped, so tasks can hold fewer items than the
                // response carried.
                val node = it.node ?: return@mapNotNull null
                // When the node has no document, the document has no space, or the space has no
                // color, the task gets the fixed color #FC8D8C.
                TasksSchema.Task(
                    nodeId = node.node_id,
                    documentId = node.document_id,
                    textString = node.text_string,
                    completed = node.completed,
                    color = node.document?.space?.color ?: "#FC8D8C",
                    readableFormat = node.readableFormat,
                    displayState = node.displayState,
                )
            }
        )
    }

    /**
     * The key is the "v1_widget_tasks_" prefix plus the joined space ids. Each write replaces any
     * earlier entry for the same set.
     */
    private fun setTasksInStore(setOfSpaceIds: Set<String>, tasks: TasksSchema.Tasks) {
        with(sharedPreferences.edit()) {
            putString("v1_widget_tasks_" + convertSpaceIdsSetToString(setOfSpaceIds), jsonBuilder.encodeToString(tasks))
            apply()
        }
    }

    /**
     * Returns null when no entry exists or the stored string is empty.
     */
    private fun getTasksFromStore(setOfSpaceIds: Set<String>): TasksSchema.Tasks? {
        val json = sharedPreferences.getString(
            "v1_widget_tasks_" + convertSpaceIdsSetToString(setOfSpaceIds),
            null
        )
        if (json.isNullOrEmpty()) return null
        else return jsonBuilder.decodeFromString<TasksSchema.Tasks>(json)
    }

    companion object {
        /**
         * Ids are joined in the set's iteration order, so {"a","b"} gives "a_b". An empty set and
         * a set holding only MY_TASKS_FALLBACK.id produce the same key, so they share one cache
         * entry.
         */
        fun convertSpaceIdsSetToString(spaceIds: Set<String>): String {
            return if (spaceIds.isEmpty()) TasksInfoStateDefinition.MY_TASKS_FALLBACK.id
            else spaceIds.joinToString("_")
        }

        /**
         * Property names match the query's $ variables, because this object is encoded to JSON and
         * sent as the variables.
         */
        @Serializable
        data class TasksSummaryVariables(
            val end: GraphQLSchema.DateTimeDesc,
            val start: GraphQLSchema.DateTimeDesc,
            val completed: Boolean = false,
            val assignees: List<String> = emptyList(),
            val spaceIds: List<String> = emptyList(),
            val type: String? = null,
        )

        /**
         * Property names match the four aliases in the query, which is how each connection is
         * found in the response data.
         */
        @Serializable
        data class TasksSummaryResults(
            val pastDue: GraphQLSchema.TaskConnection,
            val today: GraphQLSchema.TaskConnection,
            val upcoming: GraphQLSchema.TaskConnection,
            val noDate: GraphQLSchema.TaskConnection,
        )

        /**
         * Sent as $type, a TaskFilteringType, only when spaceIds is empty. Otherwise type stays
         * null.
         */
        private const val FILTER_BY_MY_TASKS = "for_me"
        /**
         * pastDue takes the last 25 tasks, and the other three sections take the first 25. noDate
         * passes a null dateRange. All four sections share the same assignees, completed, spaceIds
         * and type filters.
         */
        private const val TasksSummaryQuery =
            """query TasksSummaryQuery(
${'$'}end: DateTimeDesc!
${'$'}start: DateTimeDesc!
${'$'}assignees: [String!]
${'$'}completed: Boolean!
${'$'}spaceIds: [String!]
${'$'}type: TaskFilteringType
) {
  pastDue: tasks(
    last: 25
    filterby: {
      dateRange: { end: ${'$'}start }
      assignees: ${'$'}assignees
      completed: ${'$'}completed
      spaceIds: ${'$'}spaceIds
      type: ${'$'}type
    }
  ){
    totalCount
    edges {
      cursor
      node {
        id
        node_id
        completed
        text_string
        line_number
        document_id
        displayState
      }
    }
  }
  today: tasks(
    first: 25
    filterby: {
      dateRange: { start: ${'$'}start, end: ${'$'}end }
      assignees: ${'$'}assignees
      completed: ${'$'}completed
      spaceIds: ${'$'}spaceIds
      type: ${'$'}type
    }
  ){
    totalCount
    edges {
      cursor
      node {
        id
        node_id
        completed
        text_string
        line_number
        document_id
        displayState
      }
    }
  }
  upcoming: tasks(
    first: 25
    filterby: {
      dateRange: { start: ${'$'}end }
      assignees: ${'$'}assignees
      completed: ${'$'}completed
      spaceIds: ${'$'}spaceIds
      type: ${'$'}type
    }
  ){
    totalCount
    edges {
      cursor
      node {
        id
        node_id
        completed
        text_string
        line_number
        document_id
        displayState
      }
    }
  }
  noDate: tasks(
    first: 25
    filterby: {
      dateRange: null
      assignees: ${'$'}assignees
      completed: ${'$'}completed
      spaceIds: ${'$'}spaceIds
      type: ${'$'}type
    }
  ){
    totalCount
    edges {
      cursor
      node {
        id
        node_id
        completed
        text_string
        line_number
        document_id
        displayState
      }
    }
  }
}"""
    }
}
