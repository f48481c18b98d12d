/*
 * Lays out a full-width row with a label between optional leading and trailing composable slots.
 * The label and leading slot sit in a padded inner row that is weighted to take the width the
 * trailing slot leaves. A long label therefore wraps to three lines and then ellipsizes, rather
 * than pushing the trailing content out.
 */
package com.jaldedex.mobile.ui.appWidgets.configuration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CardItem(
    label: String,
    modifier: Modifier = Modifier,
    leading: @Composable (RowScope.() -> Unit)? = null,
    trailing: @Composable (RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // invoke yields Unit only when leading is non-null, so the spacer follows only a
            // supplied leading slot.
            leading?.invoke(this)?.also { Spacer(Modifier.width(8.dp)) }

            Text(
                text = label,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // Trailing content sits outside the padded inner row, so it gets no 12 dp padding; its
        // spacer appears only when it exists.
        trailing?.let {
            Spacer(Modifier.width(8.dp))
            it(this)
        }
    }
}
