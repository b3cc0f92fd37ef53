/*
 * Draws one tile of a lazy grid of dash styles, picking the style at the given index from the
 * list. The tile shows whether it is the current style through its border and accessibility state.
 * Tapping it applies that style through the view model's update and then calls the close callback.
 * With three columns, the tile height is also pinned to a capped card height.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.weldera.chibicar.dash.DashStyle

internal class StylePickerItem(
    private val items: List<DashStyle>,
    private val now: DashStyle,
    private val lang: String,
    private val c: HomeColors,
    private val cols: Int,
    private val cardH: Dp,
    private val vm: AppViewModel,
    private val onClose: () -> Unit,
    private val shape: RoundedCornerShape,
    private val ev: Boolean,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val s = items[index]
        // Equality with the current style sets the border width and colour and the selected
        // semantics flag.
        val selected = s == now
        // The label text is looked up under "style_" plus the style's name, in the given language.
        val label = L.t(lang, "style_" + s.name)
        val border =
            BorderStroke(if (selected) 2.dp else 1.dp, if (selected) c.accent else c.line)
        // Only with three columns is the height pinned: cardH of 400dp becomes 320dp, and 200dp
        // stays 200dp.
        val tileModifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = StylePreviews.CARD_MIN_HEIGHT_DP.dp)
                .then(if (cols == 3) Modifier.height(cardH.coerceAtMost(320.dp)) else Modifier)
        // Semantics are remembered per selection state and label.
        val styleSemantics: SemanticsPropertyReceiver.() -> Unit =
            remember(selected, label) {
                {
                    contentDescription = label
                    this.selected = selected
                }
            }
        // Keyed on vm, s and onClose, so a stale lambda never applies an old style; the update
        // runs before closing.
        val onStylePicked =
            remember(vm, s, onClose) {
                {
                    vm.update { StylePreviews.apply(it, s) }
                    onClose()
                }
            }
        Surface(
            onClick = onStylePicked,
            modifier =
                tileModifier.semantics(
                    mergeDescendants = false,
                    properties = styleSemantics,
                ),
            shape = shape,
            color = c.tile,
            border = border,
        ) {
            // The content gets the same label and selection state that the tile's semantics use.
            StylePickerContent(cols, s, ev, label, c, selected, lang)
        }
    }
}
