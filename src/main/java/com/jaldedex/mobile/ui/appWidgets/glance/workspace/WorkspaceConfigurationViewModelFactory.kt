/*
 * Lets ViewModelProvider build a WorkspaceConfigurationViewModel around the given repo, because
 * that model has no no-argument constructor.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jaldedex.mobile.ui.appWidgets.repository.MyMembershipsRepo

class WorkspaceConfigurationViewModelFactory(private val repo: MyMembershipsRepo) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Also accepts requests for a supertype such as ViewModel itself. Any unrelated class
        // throws.
        if (modelClass.isAssignableFrom(WorkspaceConfigurationViewModel::class.java)) {
            return WorkspaceConfigurationViewModel(repo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
