/*
 * Draws the grid cell at an index as an ExtraTile for that entry of items, with lang.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.weldera.chibicar.profile.ExtraValue

internal class ExtraTileItem(
    private val items: List<ExtraValue>,
    private val lang: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The grid's item count must not exceed items.size, since List.get throws for an index
        // outside it.
        val value = items[index]
        ExtraTile(value, lang)
    }
}
