/*
 * Loads space agents from SpaceAgentsRepo, maps them to shortcut agents and exposes them as a
 * StateFlow. Loading runs once, from init, on a private Main scope. The repository call moves to
 * IO, each agent is mapped to a ShortcutsSchema agent, and the result replaces the state in one
 * write. onCleared empties the state and cancels the scope.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import android.util.Log
import androidx.lifecycle.ViewModel
import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema
import com.jaldedex.mobile.ui.appWidgets.repository.SpaceAgentsRepo
import com.jaldedex.mobile.util.GraphQLSchema
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutsConfigurationViewModel(
    private val spaceAgentsRepo: SpaceAgentsRepo
): ViewModel() {

    /**
     * Starts empty and is set in one assignment after mapping, so observers never see a partly
     * built list.
     */
    private val _spaceAgentsState = MutableStateFlow<List<ShortcutsSchema.Shortcut.SpaceAgent>>(emptyList())
    val spaceAgentsState: StateFlow<List<ShortcutsSchema.Shortcut.SpaceAgent>> = _spaceAgentsState.asStateFlow()

    private val supervisorJob = SupervisorJob()

    /**
     * This scope is not tied to the ViewModel lifecycle by itself, which is why onCleared cancels
     * it; the SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val viewModelScope = CoroutineScope(Dispatchers.Main + supervisorJob)

    init {
        getSpaceAgents()
    }

    private fun getSpaceAgents() {
        viewModelScope.launch {
            try {
                val spaceAgents = withContext(Dispatchers.IO) {
                    spaceAgentsRepo.getSpaceAgents()
                }.mapNotNull { spaceAgent ->
                    // Agents without an id are skipped.
                    spaceAgent.id?.takeIf { it.isNotEmpty() }?.let { id ->
                        ShortcutsSchema.Shortcut.SpaceAgent(
                            id = id,
                            name = if (spaceAgent.name.isNullOrEmpty())
                                "Untitled Agent"
                            else
                                spaceAgent.name,
                            avatar = when (spaceAgent.avatar) {
                                is GraphQLSchema.AgentAvatar.SpaceAvatarCustom -> {
                                    ShortcutsSchema.AgentAvatar.Custom(spaceAgent.avatar.url)
                                }

                                is GraphQLSchema.AgentAvatar.SpaceAvatarEmoji -> {
                                    ShortcutsSchema.AgentAvatar.Emoji(spaceAgent.avatar.emoji)
                                }

                                // A missing avatar gives a shortcut with a null avatar rather
                                // than a skipped entry.
                                null -> {
                                    null
                                }
                            }
                        )
                    }
                }
                // Example: a repo list with ids "a", "" and null yields one agent, named "Untitled
                // Agent" if its name is null or empty.
                _spaceAgentsState.value = spaceAgents
            }
            catch (e: Exception) {
                // Any failure, from the repo or the mapping, is only logged; the state keeps its
                // previous value, the empty list.
                Log.e("ShortcutsConfigurationViewModel", e.toString())
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        _spaceAgentsState.value = emptyList()
        viewModelScope.cancel()
    }
}
