package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jaldedex.mobile.ui.appWidgets.repository.SpaceAgentsRepo

class ShortcutsConfigurationViewModelFactory(
    private val spaceAgentsRepo: SpaceAgentsRepo
): ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only this ViewModel, or a supertype of it, can be built; any other class request throws,
        // so the cast below is always valid.
        if (modelClass.isAssignableFrom(ShortcutsConfigurationViewModel::class.java)) {
            return ShortcutsConfigurationViewModel(spaceAgentsRepo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
