package com.weldera.chibicar.ui

import com.weldera.chibicar.dash.DriveState
import com.weldera.chibicar.dash.PanelMode

/**
 * tap only returns DRIVE or CONTROLS; longPress only returns STYLE_PICKER or NOTHING.
 */
object PanelGestures {
    /** A single tap: the drive toggle when its button is visible,
     *  otherwise the controls. */
    fun tap(mode: PanelMode, multiWindow: Boolean): PanelAction =
        if (DriveState.buttonVisible(mode, multiWindow)) PanelAction.DRIVE
        else PanelAction.CONTROLS

    /** A long press opens the style picker, except in HUD mode. */
    fun longPress(mode: PanelMode): PanelAction =
        if (mode == PanelMode.HUD) PanelAction.NOTHING else PanelAction.STYLE_PICKER
}
