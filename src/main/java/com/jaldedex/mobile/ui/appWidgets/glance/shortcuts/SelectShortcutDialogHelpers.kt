/*
 * Holds the five quick-action shortcuts available for selection. Their ids match exactly the keys
 * that BuiltInShortcutsActionCallback maps to navigation paths.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.shortcuts

import com.jaldedex.mobile.ui.appWidgets.models.ShortcutsSchema

object SelectShortcutDialogHelpers {

    val QUICK_ACTIONS: List<ShortcutsSchema.Shortcut.QuickActions> = listOf(
        ShortcutsSchema.Shortcut.QuickActions("quick-add"),
        ShortcutsSchema.Shortcut.QuickActions("starred"),
        ShortcutsSchema.Shortcut.QuickActions("recent"),
        ShortcutsSchema.Shortcut.QuickActions("my-tasks"),
        ShortcutsSchema.Shortcut.QuickActions("calendar"),
    )
}
