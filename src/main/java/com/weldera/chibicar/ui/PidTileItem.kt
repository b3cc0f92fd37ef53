/*
 * Draws the grid cell at an index as a PidTile for that PidSpec, giving every cell the same state
 * and settings.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibicar.obd.PidSpec
import com.weldera.chibicar.session.SessionState

internal class PidTileItem(
    private val items: List<PidSpec>,
    private val state: SessionState,
    private val settings: AppSettings,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's item count must not exceed items.size, since List.get throws for an index
        // outside it.
        val spec = items[index]
        PidTile(spec, state, settings)
    }
}
