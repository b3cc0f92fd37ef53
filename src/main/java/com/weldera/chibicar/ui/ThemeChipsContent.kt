/*
 * Shows a chip for each theme mode, marks the one stored in settings, and passes a tapped mode to
 * model.update.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ThemeChipsContent(
    private val settings: AppSettings,
    private val model: AppViewModel,
    private val lang: String,
) {
    @Composable
    fun FlowRowScope.ThemeChips() {
        // One chip per enum constant, in declaration order.
        ThemeMode.entries.forEach { mode ->
            FilterChip(
                selected = settings.theme == mode,
                onClick = { model.update { it.copy(theme = mode) } },
                label = { ThemeChipLabel(lang, mode) },
            )
        }
    }
}

/**
 * The key comes from the constant's name, so a mode named DARK looks up th_DARK.
 */
@Composable
private fun ThemeChipLabel(lang: String, mode: ThemeMode) { Text(L.t(lang, "th_${mode.name}")) }
