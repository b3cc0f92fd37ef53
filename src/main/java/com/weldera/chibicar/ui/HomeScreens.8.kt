package com.weldera.chibicar.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.profile.Drive
import kotlin.ranges.coerceAtLeast

/** Full-screen dash-style picker; lists only the styles [fs] allows. */
@Composable
fun StylePicker(vm: AppViewModel, s: AppSettings, fs: FeatureState, dark: Boolean, onClose: () -> Unit) {
    val lang = s.lang
    // Colors are rebuilt only when the dark flag changes.
    val colors = remember(dark) { HomeColors(dark) }
    val cfg = LocalConfiguration.current
    val cols = StylePreviews.columns(cfg.screenWidthDp, cfg.screenHeightDp)
    val cur = DashStyle.effective(s.style) { fs.style(it) }
    val isEv = vm.profile.drive == Drive.EV
    val shape = RoundedCornerShape(14.dp)

    // This picker covers the whole screen, so back dismisses it via onClose.
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(colors.bg).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        BackHeader(
            title = L.t(lang, "set_style"), subtitle = L.t(lang, "pick_hint"),
            tile = colors.tile, fg = colors.fg, dim = colors.dim, backLabel = L.t(lang, "back"), onBack = onClose,
        )
        // Two rows that fill all remaining height, each at least 96dp tall.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The 22dp is the grid's 8dp top and bottom padding plus one 6dp gap between the two
            // rows. For example, 400dp of height gives (400 - 22) / 2 = 189dp per row, while 200dp
            // would give 89dp and is raised to 96dp.
            val rowH = ((maxHeight - 22.dp) / 2).coerceAtLeast(96.dp)
            LazyVerticalGrid(GridCells.Fixed(cols), Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the styles the feature state allows.
                val styles = DashStyle.entries.filter { fs.style(it) }
                // Keying by style name keeps each card's identity stable if the allowed set
                // changes. All cells share one content type.
                items(count = styles.size, key = { styles[it].name }, contentType = { null }) { i ->
                    StylePickerItem(
                        styles, i, cur, lang, colors, cols, rowH, vm, onClose, shape, isEv,
                    )
                }
            }
        }
    }
}

/** One cell of [StylePicker]'s grid: a DashPreview card that picks its style and closes the picker. */
@Composable
private fun StylePickerItem(
    styles: List<DashStyle>,
    i: Int,
    cur: DashStyle,
    lang: String,
    colors: HomeColors,
    cols: Int,
    rowH: Dp,
    model: AppViewModel,
    onClose: () -> Unit,
    shape: RoundedCornerShape,
    isEv: Boolean,
) {
    val st = styles[i]
    // Row index from the flat position, e.g. with 3 columns, item 4 is in row 1.
    val rowIdx = i / cols
    // Selection compares against the effective style, not the raw saved one. Cards are never
    // locked because disallowed styles are already filtered out.
    DashPreview(st, selected = st == cur, locked = false, compact = true,
        fuelEv = isEv, label = rowLabel(rowIdx, styles.size, lang), colors = colors, badge = null,
        modifier = Modifier.fillMaxWidth().height(rowH)
            .padding(horizontal = 4.dp),
        onClick = {
            model.setStyle(st)
            onClose()
        })
}
