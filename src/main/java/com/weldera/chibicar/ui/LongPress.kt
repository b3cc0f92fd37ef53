package com.weldera.chibicar.ui

import androidx.compose.ui.platform.ViewConfiguration
import com.weldera.chibicar.dash.DriveState

/** Raises the long-press timeout to 800 ms; everything else comes from [base]. */
internal class LongPress(base: ViewConfiguration) : ViewConfiguration by base {
    /**
     * A getter with no backing field, so every read yields 800, never the base timeout.
     */
    override val longPressTimeoutMillis get() = DriveState.LONG_PRESS_MS
}
