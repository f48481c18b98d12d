/*
 * Shows the installed package's version name as small, centred text that spans the full width. It
 * has 24 dp of padding above and below and uses the theme's onSurfaceVariant colour.
 */
package com.jaldedex.mobile.ui.appWidgets.glance.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Last item of the configuration screen: the installed app's version name.
 */
@Composable
fun AppVersionFooter() {
    val context = LocalContext.current
    // Keyed on the context, so the package manager lookup runs once for each context and not on
    // every recomposition.
    val versionName = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }
    Text(
        text = "Version $versionName",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}
