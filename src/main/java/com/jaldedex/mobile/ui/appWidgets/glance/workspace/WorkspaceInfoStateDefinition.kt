/*
 * Keeps each widget's selected space and project state as JSON, in a DataStore file of its own.
 * Glance passes a per-widget key to getDataStore, and getLocation turns that key into a file name.
 * WorkspaceWidgetInfoSerializer converts between the stored bytes and
 * WorkspaceAppWidgetStateDefinition. A file that does not exist yet reads as the default: the
 * Starred built-in space with a loading project state.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.content.Context
import androidx.datastore.dataStoreFile
import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.glance.state.GlanceStateDefinition
import com.jaldedex.mobile.R
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

object WorkspaceInfoStateDefinition : GlanceStateDefinition<WorkspaceSchema.WorkspaceAppWidgetStateDefinition> {

    /**
     * Built-in spaces that use app drawables instead of server avatars. Their ids "starred" and
     * "recent" are the values WorkspaceDeepLinkActionCallback maps to in-app links.
     */
    val JALDEDEX_INTERNAL_WORKSPACES = listOf(
        WorkspaceSchema.Space(
            id = "starred",
            color = null,
            name = "Starred",
            avatars = WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn(R.drawable.sidebar_starred)
        ),
        WorkspaceSchema.Space(
            id = "recent",
            color = null,
            name = "Recent",
            avatars = WorkspaceSchema.SpaceAvatar.JaldedexBuiltIn(R.drawable.sidebar_recent)
        )
    )

    /**
     * Starred, the first entry, which serves as the space for a widget with no saved state.
     */
    val FALLBACK_WORKSPACE = JALDEDEX_INTERNAL_WORKSPACES[0]

    override suspend fun getDataStore(context: Context, fileKey: String): DataStore<WorkspaceSchema.WorkspaceAppWidgetStateDefinition> {
        return DataStoreFactory.create(
            serializer = WorkspaceWidgetInfoSerializer,
            produceFile = { getLocation(context, fileKey) }
        )
    }

    override fun getLocation(context: Context, fileKey: String): File {
        // Lowercases the key, so keys that differ only in case share one file. For example, key
        // "Widget-7" becomes widget_workspace_v1_widget-7 in the app's datastore directory.
        return context.dataStoreFile("widget_workspace_v1_${fileKey.lowercase()}")
    }

    object WorkspaceWidgetInfoSerializer : Serializer<WorkspaceSchema.WorkspaceAppWidgetStateDefinition> {

        override val defaultValue = WorkspaceSchema.WorkspaceAppWidgetStateDefinition(
            space = FALLBACK_WORKSPACE,
            projectState = WorkspaceSchema.ProjectState.Loading
        )
        /**
         * Reads the whole stream as UTF-8 text and decodes it. Malformed JSON is rethrown as
         * CorruptionException, so DataStore treats the file as corrupt. Other exceptions pass
         * through unchanged.
         */
        override suspend fun readFrom(stream: InputStream): WorkspaceSchema.WorkspaceAppWidgetStateDefinition {
            try {
                return Json.decodeFromString(
                    WorkspaceSchema.WorkspaceAppWidgetStateDefinition.serializer(),
                    stream.readBytes().decodeToString()
                )
            } catch (serialization: SerializationException) {
                throw CorruptionException("Could not read workspace data: ${serialization.message}")
            }
        }

        override suspend fun writeTo(
            t: WorkspaceSchema.WorkspaceAppWidgetStateDefinition,
            stream: OutputStream
        ) {
            // use closes the stream after writing the encoded JSON bytes in a single call.
            stream.use {
                it.write(
                    Json.encodeToString(
                        WorkspaceSchema.WorkspaceAppWidgetStateDefinition.serializer(),
                        t
                    ).encodeToByteArray()
                )
            }
        }
    }
}
