/*
 * Holds the immutable state of drive mode and its brightness panel. enter switches drive mode on,
 * reduce steps it through DriveEvents, and the screen flags follow from on.
 */
package com.weldera.chibicar.dash

data class DriveState(val on: Boolean = false, val brightnessPanel: Boolean = false) {
    val keepScreenOn get() = on
    val immersive get() = on
    val showChrome get() = !on

    fun enter() = DriveState(on = true, brightnessPanel = false)

    fun reduce(e: DriveEvent): DriveState {
        // Events are ignored while drive mode is off, so only enter switches it on.
        if (!on) return this
        return when (e) {
            // Each tap toggles the panel, while a long press or back leaves drive mode with the
            // panel closed.
            DriveEvent.TAP -> copy(brightnessPanel = !brightnessPanel)
            DriveEvent.PANEL_TIMEOUT -> copy(brightnessPanel = false)
            DriveEvent.LONG_PRESS, DriveEvent.BACK -> DriveState(on = false, brightnessPanel = false)
        }
    }

    companion object {
        const val LONG_PRESS_MS = 800L
        const val PANEL_HIDE_MS = 4000L
        const val HINT_MS = 3500L

        // the button is hidden in a multi-window split
        fun buttonVisible(mode: PanelMode, multiWindow: Boolean): Boolean =
            mode == PanelMode.NORMAL && !multiWindow
    }
}
