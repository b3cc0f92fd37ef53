/*
 * Shows the severity legend as one small line in the theme's onSurfaceVariant colour, taking
 * nothing but the language.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// ── Severity legend ──
class DtcLegendItem(
    private val lang: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = L.t(lang, "dtc_legend"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}
