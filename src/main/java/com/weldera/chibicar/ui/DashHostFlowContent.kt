/*
 * Builds the dash host's row of tonal buttons from the panel mode, feature switches and profile,
 * each label built from lang. The order is fixed: menu, normal, style, HUD, mirror, split map,
 * tiles, refresh, and mode and feature checks decide which of them appear. Clicks go back through
 * the given callbacks or the view model. Clicks that change mode or open the map reset the shared
 * controls counter to 0, while mirror flip and refresh add one to it.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.weldera.chibicar.dash.PanelMode
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.plugin.FeatureState

/** The dash host's flow row of control buttons. */
class DashHostFlowContent(
    private val onMenu: () -> Unit,
    private val mode: PanelMode,
    private val onMode: (PanelMode) -> Unit,
    private val picks: Boolean,
    private val onStyle: () -> Unit,
    private val fs: FeatureState,
    private val vm: AppViewModel,
    private val onMap: () -> Unit,
    private val onTiles: () -> Unit,
    private val lang: String,
    private val controls: MutableIntState
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        FilledTonalButton(onMenu, content = DashMenuLabel(lang))

        // Any mode other than NORMAL, HUD included, offers a way back, so in HUD the Normal and
        // Mirror buttons show side by side.
        if (mode != PanelMode.NORMAL) FilledTonalButton({
                controls.intValue = 0
                onMode(PanelMode.NORMAL)
            }, content = DashNormalLabel(lang))

        if (picks) FilledTonalButton(onStyle, content = DashStyleLabel(lang))

        // Switch to HUD mode.
        if (mode != PanelMode.HUD && fs.on(Feature.HUD)) {
            FilledTonalButton({
                    controls.intValue = 0
                    onMode(PanelMode.HUD)
                }, content = HudButtonLabel(lang))
        }

        // Mirror flip, shown only in HUD mode.
        if (mode == PanelMode.HUD) {
            FilledTonalButton({
                    controls.intValue = controls.intValue + 1
                    vm.update { it.copy(hudMirror = !it.hudMirror) }
                }, content = HudMirrorLabel(lang))
        }

        // Split map stays hidden in HUD even when its feature is on.
        if (mode != PanelMode.HUD && fs.on(Feature.SPLIT_MAP)) {
            FilledTonalButton({
                    controls.intValue = 0
                    onMap()
                }, content = DashMapLabel(lang))
        }

        FilledTonalButton(onTiles, content = DashTilesLabel(lang))

        // Refresh needs a reader in the profile and NORMAL mode, so it vanishes in every other
        // mode.
        if (vm.profile.reader != null && mode == PanelMode.NORMAL) {
            FilledTonalButton({
                    controls.intValue = controls.intValue + 1
                    vm.session.refreshExtra()
                }, content = LeafRefreshLabel(lang))
        }
    }
}
