/*
 * Disposing this effect result does nothing, as it holds no state to undo.
 */
package com.weldera.chibicar.ui

import androidx.compose.runtime.DisposableEffectResult

class LightBarsDisposable : DisposableEffectResult { override fun dispose() {} }
