/*
 * Keeps the tasks widget's Glance state as JSON in one DataStore file per widget key. Glance asks
 * getDataStore for a store, which finds its file through getLocation and reads and writes through
 * TasksWidgetInfo, turning the state to and from JSON text. When no file exists yet, the store
 * serves the default state: all tasks for the built-in fallback space, still loading.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.tasks

import android.content.Context
import androidx.datastore.dataStoreFile
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.glance.state.GlanceStateDefinition
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.models.TasksSchema
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object TasksInfoStateDefinition : GlanceStateDefinition<TasksSchema.TasksAppWidgetStateDefinition> {
    override suspend fun getDataStore(
        context: Context,
        fileKey: String
    ): DataStore<TasksSchema.TasksAppWidgetStateDefinition> {
        // The file is produced lazily through getLocation, so the store and the path Glance sees
        // for the same key always match.
        return DataStoreFactory.create(
            serializer = TasksWidgetInfo,
            produceFile = { getLocation(context, fileKey) }
        )
    }

    override fun getLocation(
        context: Context,
        fileKey: String
    ): File {
        // Keys that differ only in case share one file, e.g. "Abc" and "abc" both give
        // tasks_v1_abc.
        val key = fileKey.lowercase()
        return context.dataStoreFile("tasks_v1_$key")
    }

    object TasksWidgetInfo : Serializer<TasksSchema.TasksAppWidgetStateDefinition> {
        /**
         * Used when nothing is stored: category All, spaceIds holding only "my_tasks", tasks
         * Loading.
         */
        override val defaultValue: TasksSchema.TasksAppWidgetStateDefinition =
            TasksSchema.TasksAppWidgetStateDefinition(
                category = TasksSchema.TasksCategory.All(),
                spaceIds = setOf(MY_TASKS_FALLBACK.id),
                tasks = TasksSchema.TasksState.Loading
            )

        override suspend fun readFrom(input: InputStream): TasksSchema.TasksAppWidgetStateDefinition {
            return try {
                Json.decodeFromString(
                    TasksSchema.TasksAppWidgetStateDefinition.serializer(),
                    input.readBytes().decodeToString()
                )
            } catch (exception: SerializationException) {
                // Wrapping the error lets DataStore treat bad JSON as corrupt data; other
                // exceptions, such as I/O errors, pass through unchanged.
                throw CorruptionException("Could not read tasks data: ${exception.message}")
            }
        }

        override suspend fun writeTo(t: TasksSchema.TasksAppWidgetStateDefinition, output: OutputStream) {
            // Writes UTF-8 JSON text, the same form readFrom decodes, and use closes the stream
            // even if the write throws.
            output.use {
                it.write(
                    Json.encodeToString(
                            TasksSchema.TasksAppWidgetStateDefinition.serializer(),
                            t
                        )
                        .encodeToByteArray()
                )
            }
        }
    }

    /**
     * Its id seeds defaultValue.spaceIds, so a new widget starts on this space.
     */
    val MY_TASKS_FALLBACK = WorkspaceSchema.Space(
        "my_tasks",
        null,
        "My Tasks",
        WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn(R.drawable.sidebar_mytasks)
    )
}
