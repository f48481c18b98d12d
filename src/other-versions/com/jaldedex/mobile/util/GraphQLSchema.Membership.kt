/*
 * Declares a serializable Membership record nested in GraphQLSchema. It holds an id, type, user
 * key, role, updated value and updatedBy. It also has optional template, workspace and project
 * keys, a subspace flag, exports, a project and the user's basic info. When decoding,
 * kotlinx.serialization requires the properties that have no default and sets the others to null
 * when they are absent. equals, hashCode and toString are written out by hand over all thirteen
 * properties.
 */
package com.jaldedex.mobile.util

import kotlinx.serialization.Serializable

/*
 * From another version of the app, kept out of the build: this Membership (with the
 * UserBasicInfo and Exports in GraphQLSchema.kt) names a Project that this version lacks and
 * clashes with the Membership in GraphQLSchema that the repositories read (order, space).
 */
class GraphQLSchema {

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
         * Returns true at once for the same reference and false for anything that is not a
         * Membership. Otherwise it compares each property with == in declaration order and stops
         * at the first difference. The exports lists compare element by element.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Membership) return false

            if (_id != other._id) return false
            if (type != other.type) return false
            if (fk_template_id != other.fk_template_id) return false
            if (fk_user_id != other.fk_user_id) return false
            if (role != other.role) return false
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
         * Uses the same thirteen properties as equals, so equal memberships hash alike. It starts
         * from _id and, for each further property, multiplies by 31 and adds that property's hash,
         * counting 0 for a null. For example, with _id hash h and type hash t, the result after
         * type is 31*h + t. Int arithmetic wraps on overflow.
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
            result = 31 * result + (exports?.hashCode() ?: 0)
            result = 31 * result + (project?.hashCode() ?: 0)
            result = 31 * result + user.hashCode()
            return result
        }

        /**
         * Prints every property in declaration order, with nested values in their own toString
         * form.
         */
        override fun toString(): String {
            return "Membership(_id=$_id, type=$type, fk_template_id=$fk_template_id, fk_user_id=$fk_user_id, role=$role, updated=$updated, updatedBy=$updatedBy, is_subspace=$is_subspace, fk_workspace_id=$fk_workspace_id, fk_project_id=$fk_project_id, exports=$exports, project=$project, user=$user)"
        }
    }
}
