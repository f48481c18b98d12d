/*
 * Defines the serializable state of a tasks app widget: the chosen category, a set of space IDs
 * and a TasksState that is Loading, Unavailable with a message, or Available with tasks split into
 * past-due, today, upcoming and no-date sections.
 */
package com.jaldedex.mobile.ui.appWidgets.models

import com.jaldedex.mobile.util.GraphQLSchema.DisplayStateJSON
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object TasksSchema {
    /**
     * Fields with defaults may be missing from decoded input; color then falls back to the given
     * hex value, and readableFormat and displayState to null.
     */
    @Serializable
    data class Task(
        val nodeId: String,
        val documentId: String,
        val textString: String,
        val completed: Boolean,
        val color: String = "#FC8D8C",
        val readableFormat: String? = null,
        val displayState: DisplayStateJSON? = null
    )

    @Serializable
    data class Tasks(
        val pastDue: TasksSection,
        val today: TasksSection,
        val upcoming: TasksSection,
        val noDate: TasksSection
    )

    @Serializable
    data class TasksAppWidgetStateDefinition(
        val category: TasksCategory,
        val spaceIds: Set<String>,
        val tasks: TasksState
    )

    @Serializable
    sealed class TasksCategory {
        /**
         * Each variant serializes its field as category_type, so it does not collide with "type",
         * the key kotlinx.serialization uses by default to record which sealed subclass was
         * encoded.
         */
        @Serializable
        data class All(
            @SerialName("category_type")
            val type: String = "all"
        ) : TasksCategory()

        @Serializable
        data class General(
            @SerialName("category_type")
            val type: String = "general"
        ) : TasksCategory()

        @Serializable
        data class Scheduled(
            @SerialName("category_type")
            val type: String = "scheduled"
        ) : TasksCategory()

        @Serializable
        data class Today(
            @SerialName("category_type")
            val type: String = "today"
        ) : TasksCategory()
    }

    /**
     * totalCount is stored apart from tasks, and nothing here makes it equal tasks.size.
     */
    @Serializable
    data class TasksSection(
        val totalCount: Int,
        val tasks: List<Task>
    )

    @Serializable
    sealed interface TasksState {
        @Serializable
        data class Available(val tasks: Tasks) : TasksState

        @Serializable
        data class Unavailable(val message: String) : TasksState

        @Serializable
        data object Loading : TasksState
    }
}
