package com.weldera.chibicar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.session.SessionState

// The More screen: a back header above a lazy list of menu rows.
@Composable
fun MoreScreen(
    vm: AppViewModel,
    st: SessionState,
    s: AppSettings,
    fs: FeatureState,
    dark: Boolean,
    onBack: () -> Unit,
    onTuro: () -> Unit,
    onItem: (MoreItem) -> Unit
) {
    val lang = s.lang
    // Rebuilds the palette only when dark changes.
    val colors = remember(dark) { HomeColors(dark) }

    val rowShape = RoundedCornerShape(14.dp)

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        BackHeader(
            L.t(lang, "home_more"), L.t(lang, "more_sub"),
            colors.tile, colors.fg, colors.dim,
            L.t(lang, "back"), onBack
        )

        // The Turo entry goes right before SETTINGS; items from SETTINGS on follow it.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            val visible = MoreItem.visible { item -> fs.on(item) }
            // Only visible items are split, so a hidden item never shifts the Turo position.
            val antesOpciones = visible.takeWhile { it != MoreItem.SETTINGS }
            // Splitting by the prefix length keeps SETTINGS as the first item of the second part.
            // If SETTINGS is hidden, the prefix takes every item, this is empty, and the Turo row
            // ends the list.
            val despuesOpciones = visible.drop(antesOpciones.size)

            items(antesOpciones.size, key = { antesOpciones[it].name }) { i ->
                MoreRow(st, vm, rowShape, colors, onItem, lang, antesOpciones[i])
            }
            // This row ignores feature state and always shows. Compose rejects duplicate keys, so
            // no MoreItem name may be "TURO".
            item(key = "TURO") { GananciasRow(rowShape, colors, onTuro, lang) }
            items(despuesOpciones.size, key = { despuesOpciones[it].name }) { i ->
                MoreRow(st, vm, rowShape, colors, onItem, lang, despuesOpciones[i])
            }
        }
    }
}
