package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

class GraphQLSchema {

    @Serializable
    data class UserBasicInfo(
        val _id: String,
        val email: String,
        val username: String,
        val picture: String? = null
    ) {
        /**
         * Field-by-field equality over all four properties; must stay in step with hashCode so
         * instances work as map keys and in sets.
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

        override fun hashCode(): Int {
            var result = _id.hashCode()
            result = 31 * result + email.hashCode()
            result = 31 * result + username.hashCode()
            // A null picture contributes 0, so a missing picture hashes like an empty contribution
            // but still compares unequal to any non-null picture.
            result = 31 * result + (picture?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // Prints email and picture verbatim; avoid logging this where personal data must not
            // appear.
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

        override fun hashCode(): Int {
            // Same result as the 31-multiplier fold used elsewhere: 31 * id hash plus title hash.
            return 31 * _id.hashCode() + title.hashCode()
        }

        override fun toString(): String {
            return "Exports(_id=$_id, title=$title)"
        }
    }

    @Serializable
    data class Membership(
        val _id: String,
        val type: String,
        val fk_template_id: String? = null,
        val fk_user_id: String,
        val role: String,
        val updated: Long,
        val updatedBy: String,
        val is_subspace: Boolean? = null,
        val fk_workspace_id: String? = null,
        val fk_project_id: String? = null,
        val exports: List<Exports>? = null,
        val project: Project? = null,
        val user: UserBasicInfo
    ) {
        /**
         * Compares every constructor property in declaration order, matching what the data class
         * would generate; nested project, exports and user use their own equals, so list order in
         * exports matters.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Membership) return false

            if (_id != other._id) return false
            if (type != other.type) return false
            if (fk_template_id != other.fk_template_id) return false
            if (fk_user_id != other.fk_user_id) return false
            if (role != other.role) return false
            // updated is a Long, so two memberships differing only in this timestamp compare
            // unequal.
            if (updated != other.updated) return false
            if (updatedBy != other.updatedBy) return false
            if (is_subspace != other.is_subspace) return false
            if (fk_workspace_id != other.fk_workspace_id) return false
            if (fk_project_id != other.fk_project_id) return false
            if (exports != other.exports) return false
            if (project != other.project) return false
            if (user != other.user) return false

            return true
        }

        /**
         * Folds each property with the 31 multiplier in the same order as equals, so equal
         * memberships always hash alike; a null optional contributes 0.
         */
        override fun hashCode(): Int {
            var result = _id.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + (fk_template_id?.hashCode() ?: 0)
            result = 31 * result + fk_user_id.hashCode()
            result = 31 * result + role.hashCode()
            result = 31 * result + updated.hashCode()
            result = 31 * result + updatedBy.hashCode()
            result = 31 * result + (is_subspace?.hashCode() ?: 0)
            result = 31 * result + (fk_workspace_id?.hashCode() ?: 0)
            result = 31 * result + (fk_project_id?.hashCode() ?: 0)
            // List hashCode depends on element order, consistent with list equals above.
            result = 31 * result + (exports?.hashCode() ?: 0)
            result = 31 * result + (project?.hashCode() ?: 0)
            result = 31 * result + user.hashCode()
            return result
        }

        override fun toString(): String {
            // Includes email through the nested user's toString, so logging a membership prints
            // the address.
            return "Membership(_id=$_id, type=$type, fk_template_id=$fk_template_id, fk_user_id=$fk_user_id, role=$role, updated=$updated, updatedBy=$updatedBy, is_subspace=$is_subspace, fk_workspace_id=$fk_workspace_id, fk_project_id=$fk_project_id, exports=$exports, project=$project, user=$user)"
        }
    }

    /**
     * Every filter is optional and defaults to null, so an instance built with no arguments has
     * all fields null and equals any other empty filter.
     */
    @Serializable
    data class MembershipFiltering(
        val membershipType: String? = null,
        val parentSpaceIds: List<String>? = null,
        val archived: Boolean? = null,
        val actions: List<String>? = null,
        val is_subspace: Boolean? = null,
        val role: String? = null
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MembershipFiltering) return false

            if (membershipType != other.membershipType) return false
            if (parentSpaceIds != other.parentSpaceIds) return false
            if (archived != other.archived) return false
            if (actions != other.actions) return false
            if (is_subspace != other.is_subspace) return false
            if (role != other.role) return false

            return true
        }

        override fun hashCode(): Int {
            // Starts from 0 when membershipType is null, unlike the other classes, which start
            // from a required id.
            var result = membershipType?.hashCode() ?: 0
            result = 31 * result + (parentSpaceIds?.hashCode() ?: 0)
            result = 31 * result + (archived?.hashCode() ?: 0)
            result = 31 * result + (actions?.hashCode() ?: 0)
            result = 31 * result + (is_subspace?.hashCode() ?: 0)
            result = 31 * result + (role?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "MembershipFiltering(membershipType=$membershipType, parentSpaceIds=$parentSpaceIds, archived=$archived, actions=$actions, is_subspace=$is_subspace, role=$role)"
        }
    }

    /**
     * Both node and cursor may be null; two edges with both null are equal and hash to 0.
     */
    @Serializable
    data class MembershipEdge(
        val node: Membership? = null,
        val cursor: String? = null
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is MembershipEdge) return false

            if (node != other.node) return false
            if (cursor != other.cursor) return false

            return true
        }

        override fun hashCode(): Int {
            // A null node contributes 0, so the result then depends only on cursor.
            var result = node?.hashCode() ?: 0
            result = 31 * result + (cursor?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "MembershipEdge(node=$node, cursor=$cursor)"
        }
    }
}
