/*
 * Kotlinx-serializable data types that mirror the shapes of a GraphQL API's responses and filter
 * inputs, all nested in one object that holds no state. A reply is decoded through ResponseData,
 * whose payload reaches spaces, memberships, agents, documents and tasks through connection types:
 * each connection has a totalCount and a list of edges, and each edge pairs a cursor with one
 * node. Fields that are nullable with a null default let a query select only part of a type and
 * still decode, while fields with no default must be present or decoding fails. The two sealed
 * avatar hierarchies are read and written by the custom serializers named in their annotations,
 * not by the generated ones.
 */
package com.jaldedex.mobile.util

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Used only as a namespace, so every type is referred to as GraphQLSchema.X.
 */
object GraphQLSchema {
    /**
     * Title and stats are both optional, so an info object that is missing either key still
     * decodes.
     */
    @Serializable
    data class DocumentInfo(
        val stats: DocumentInfoStats? = null,
        val title: String? = null,
    )

    /**
     * Every field defaults to null, so a filter built without arguments leaves all its criteria
     * unset.
     */
    @Serializable
    data class DocumentFiltering(
        private val deleted: Boolean? = null,
        private val archived: Boolean? = null,
        private val assignees: List<String>? = null,
        private val tags: List<String>? = null,
        private val templated: Boolean? = null,
    )

    /**
     * Carries the top-level "data" key. It has no default, so a reply without that key fails to
     * decode, and a JSON null there decodes only when T is nullable. Decoding needs T's
     * serializer, for example ResponseData.serializer(Space.serializer()).
     */
    @Serializable
    data class ResponseData<out T>(
        val data: T,
    )

    /**
     * Space and Membership refer to each other through parent_membership and Membership.space.
     * Decoding still ends because it follows only the nesting that the JSON actually contains.
     */
    @Serializable
    data class Space(
        val id: String? = null,
        val name: String? = null,
        val color: String? = null,
        val parent_membership: Membership? = null,
        val preferences: SpacePreferences? = null,
        val documents_v2: DocumentConnection? = null,
    )

    /**
     * The explicit serial name matches the default fully qualified name, so moving or renaming the
     * class leaves the serial name unchanged. The same holds for the other classes here that
     * declare one.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpacePreferences")
    data class SpacePreferences(
        val avatars_v2: SpaceAvatarsV2? = null,
    )

    /**
     * Avatar setting from a space's preferences: either a customised avatar
     * (small and default images) or a single emoji.
     */
    @Serializable(with = SpaceAvatarsV2Serializer::class)
    sealed class SpaceAvatarsV2 {
        /**
         * The __typename default means the value is filled in even when the JSON omits that field.
         */
        @Serializable
        @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Custom")
        data class SpaceAvatarsV2Custom(
            val small: SpaceAvatar? = null,
            @SerialName("default") val default: SpaceAvatar? = null,
            val __typename: String = "SpaceAvatarsV2Custom",
        ) : SpaceAvatarsV2()

        /**
         * The emoji is required. Unlike the custom variant, a decode without it fails.
         */
        @Serializable
        @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAvatarsV2.SpaceAvatarsV2Emoji")
        data class SpaceAvatarsV2Emoji(
            val emoji: String,
            val __typename: String = "SpaceAvatarsV2Emoji",
        ) : SpaceAvatarsV2()
    }

    /**
     * The url has no default, so an image object without a url fails, and so does the SpaceAvatar
     * that holds it.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.Image")
    data class Image(val url: String)

    /**
     * Space has no default, so each membership node must include its space. The id and role are
     * still serialized even though Kotlin code outside the class cannot read them.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.Membership")
    data class Membership(
        private val id: String? = null,
        private val role: String? = null,
        val order: Int? = null,
        val space: Space
    )

    /**
     * The totalCount is private, so callers can read only the edges.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.MembershipConnection")
    data class MembershipConnection(private val totalCount: Int? = null, val edges: List<MembershipEdge>? = null)

    @Serializable
    data class  DocumentConnection (

        val totalCount: Int? = null,

        val edges: List<DocumentEdge>? = null
    )

    /**
     * A null node is allowed, so code that walks the edges has to skip nulls.
     */
    @Serializable
    data class DocumentEdge(
        val cursor: String? = null,
        val node: Document? = null
    )

    /**
     * Both parts are required, so an avatar object missing either one fails to decode.
     */
    @Serializable
    data class DocumentAvatar (

        val type: String,

        val value: String
    )

    /**
     * All four fields are required. A stats object that lacks, for example, completedCount makes
     * the whole DocumentInfo fail to decode.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.DocumentInfoStats")
    public data class DocumentInfoStats(
        private val cleared: Boolean,
        private val completed: Boolean,
        val totalCount: Int,
        val completedCount: Int,
    )

    /**
     * Sort has no default and must be given, while direction falls back to "asc" when not given.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.DocumentOrdering")
    public data class DocumentOrdering(
        private val sort: String,
        private val direction: String = "asc",
    )

    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.DocumentSharedPreferences")
    public data class DocumentSharedPreferences(
        private val start: DateTimeDesc? = null,
        private val end: DateTimeDesc? = null,
        public val avatar: DocumentAvatar? = null,
    )

    /**
     * Only date is required. The time and timezone may be absent, for example for an all-day
     * value.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.DateTimeDesc")
    data class DateTimeDesc(
        val date: String,
        val time: String? = null,
        val timezone: String? = null
    )

    /**
     * The avatar names the same serializer on the property that AgentAvatar already declares on
     * its class.
     */
    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAgent")
    data class SpaceAgent(
        val id: String? = null,
        val name: String? = null,
        val space_id: String? = null,
        @Serializable(with = SpaceAgentAvatarSerializer::class)
        val avatar: AgentAvatar? = null
    )

    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAgentConnection")
    data class SpaceAgentConnection(
        val edges: List<SpaceAgentEdge>? = null,
        val totalCount: Int? = null
    )

    @Serializable
    @SerialName("com.jaldedex.mobile.util.GraphQLSchema.SpaceAgentEdge")
    data class SpaceAgentEdge(
        val cursor: String? = null,
        val node: SpaceAgent? = null
    )

    /**
     * The type field of each subclass defaults to "custom" or "emoji" when the JSON omits it.
     */
    @Serializable(with = SpaceAgentAvatarSerializer::class)
    sealed class AgentAvatar {
        @Serializable
        @SerialName("com.jaldedex.mobile.util.GraphQLSchema.AgentAvatar.SpaceAvatarCustom")
        data class SpaceAvatarCustom(
            val url: String,
            val type: String = "custom"
        ) : AgentAvatar()

        @Serializable
        @SerialName("com.jaldedex.mobile.util.GraphQLSchema.AgentAvatar.SpaceAvatarEmoji")
        data class SpaceAvatarEmoji(
            val emoji: String,
            val type: String = "emoji"
        ) : AgentAvatar()
    }

    @Serializable
    data class UserBasicInfo(
        val _id: String,
        val email: String,
        val username: String,
        val picture: String? = null
    ) {
        /**
         * Compares every constructor field, with picture compared null-safely, so two users with a
         * null picture can be equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is UserBasicInfo) return false

            if (_id != other._id) return false
            if (email != other.email) return false
            if (username != other.username) return false
            if (picture != other.picture) return false

            return true
        }

        /**
         * Folds the fields in with the multiplier 31, and a null picture adds 0. This stays
         * consistent with equals, since both use the same four fields.
         */
        override fun hashCode(): Int {
            var result = _id.hashCode()
            result = 31 * result + email.hashCode()
            result = 31 * result + username.hashCode()
            result = 31 * result + (picture?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "UserBasicInfo(_id=$_id, email=$email, username=$username, picture=$picture)"
        }
    }

    @Serializable
    data class Exports(
        val _id: String,
        val title: String
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Exports) return false

            if (_id != other._id) return false
            if (title != other.title) return false

            return true
        }

        /**
         * For _id "a" and title "a" this gives 31*97+97 = 3104, where 97 is the hash of "a".
         * Swapping the two values gives the same hash, but equals still tells the objects apart.
         */
        override fun hashCode(): Int {
            return 31 * _id.hashCode() + title.hashCode()
        }

        override fun toString(): String {
            return "Exports(_id=$_id, title=$title)"
        }
    }

    @Serializable
    data class MembershipFiltering(
        val membershipType: String? = null,
        val parentSpaceIds: List<String>? = null,
        val archived: Boolean? = null,
        val actions: List<String>? = null,
        val is_subspace: Boolean? = null,
        val show_as_child: Boolean? = null,
        val role: String? = null
    ) {
        /**
         * Checks role before show_as_child, which differs from the declaration order. All seven
         * fields are still compared.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MembershipFiltering) return false

            if (membershipType != other.membershipType) return false
            if (parentSpaceIds != other.parentSpaceIds) return false
            if (archived != other.archived) return false
            if (actions != other.actions) return false
            if (is_subspace != other.is_subspace) return false
            if (role != other.role) return false
            if (show_as_child != other.show_as_child) return false

            return true
        }

        /**
         * Mixes role in before show_as_child, in the same order equals uses. Reordering this
         * changes the hash values but not whether they agree with equals.
         */
        override fun hashCode(): Int {
            var result = membershipType?.hashCode() ?: 0
            result = 31 * result + (parentSpaceIds?.hashCode() ?: 0)
            result = 31 * result + (archived?.hashCode() ?: 0)
            result = 31 * result + (actions?.hashCode() ?: 0)
            result = 31 * result + (is_subspace?.hashCode() ?: 0)
            result = 31 * result + (role?.hashCode() ?: 0)
            result = 31 * result + (show_as_child?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "MembershipFiltering(membershipType=$membershipType, parentSpaceIds=$parentSpaceIds, archived=$archived, actions=$actions, is_subspace=$is_subspace, role=$role, show_as_child=$show_as_child)"
        }
    }

    @Serializable
    data class MembershipEdge(
        val node: Membership? = null,
        val cursor: String? = null
    ) {
        /**
         * Compares node with Membership's generated equals, which also compares the nested Space
         * and everything inside it.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MembershipEdge) return false

            if (node != other.node) return false
            if (cursor != other.cursor) return false

            return true
        }

        override fun hashCode(): Int {
            var result = node?.hashCode() ?: 0
            result = 31 * result + (cursor?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "MembershipEdge(node=$node, cursor=$cursor)"
        }
    }

    /**
     * Both criteria are optional, so a filter with neither set can be encoded.
     */
    @Serializable
    data class SpaceAgentFiltering(
        val spaceId: String? = null,
        val query: String? = null
    )

    /**
     * Holds the two density variants of one avatar image, each optional.
     */
    @Serializable
    data class SpaceAvatar(
        val hdpi: Image? = null,
        val xhdpi: Image? = null
    )

    /**
     * The same edge shape as DocumentEdge, with a Task as the node.
     */
    @Serializable
    data class TaskEdge(val cursor: String? = null, val node: Task? = null)

    /**
     * The node of a DocumentEdge; info and shared_preferences are JSON scalars in the queries.
     */
    @Serializable
    data class Document(
        val id: String? = null,
        val info: DocumentInfo? = null,
        val shared_preferences: DocumentSharedPreferences? = null,
        val updated_at: String? = null,
        val space: Space? = null,
    )

    /**
     * Both fields are optional, so a reply that selects only totalCount or only edges still
     * decodes.
     */
    @Serializable
    data class TaskConnection(
        val totalCount: Int? = null,
        val edges: List<TaskEdge>? = null,
    )

    /**
     * A task node as the tasks query selects it; document and readableFormat are absent unless
     * the server adds them.
     */
    @Serializable
    data class Task(
        val node_id: String,
        val document_id: String,
        val text_string: String,
        val completed: Boolean,
        val document: Document? = null,
        val readableFormat: String? = null,
        val displayState: DisplayStateJSON? = null,
    )

    /**
     * The displayState JSON scalar of a task: dates are "yyyy-MM-dd", times "HH:mm:ss".
     */
    @Serializable
    data class DisplayStateJSON(
        val startDate: String? = null,
        val startTime: String? = null,
        val startTimezone: String? = null,
        val endDate: String? = null,
        val endTime: String? = null,
        val endTimezone: String? = null,
    )
}
