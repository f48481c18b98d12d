/*
 * Loads the user's memberships once, when the view model is constructed, and exposes them as
 * workspace trees through a read-only state flow. The repo fetch runs on the IO dispatcher, while
 * tree building and publishing run on the main thread. All of this happens in a private scope that
 * onCleared cancels.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import android.util.Log
import androidx.lifecycle.ViewModel
import com.jaldedex.mobile.ui.appWidgets.models.WorkspaceSchema
import com.jaldedex.mobile.ui.appWidgets.repository.MyMembershipsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WorkspaceConfigurationViewModel(
    private val repo: MyMembershipsRepo
) : ViewModel() {
    /**
     * Starts as an empty list; if loading fails, it stays that way.
     */
    private val _workspaceTreesState = MutableStateFlow<List<WorkspaceSchema.WorkspaceTree>>(emptyList())
    val workspaceTreesState: StateFlow<List<WorkspaceSchema.WorkspaceTree>> = _workspaceTreesState.asStateFlow()

    private val supervisorJob = SupervisorJob()
    /**
     * Private scope on the main dispatcher. The SupervisorJob stops one failed child from
     * cancelling the whole scope.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + supervisorJob)

    init {
        // Loading starts in the constructor, so the repo must be ready to use before the factory
        // creates this model.
        getMembershipsWorkspaceTrees()
    }

    private fun getMembershipsWorkspaceTrees() {
        viewModelScope.launch {
            try {
                val membershipInfos = withContext(Dispatchers.IO) { repo.getMemberships() }
                val trees = repo.buildWorkspaceTrees(membershipInfos)
                _workspaceTreesState.value = trees
            }catch (e: Exception) {
                // Exceptions from either repo call are only logged, and the state keeps its empty
                // initial list.
                Log.e("MyMembershipLoadData", e.toString())
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops a load that is still running so it does not outlive the model.
        viewModelScope.cancel()
    }
}
