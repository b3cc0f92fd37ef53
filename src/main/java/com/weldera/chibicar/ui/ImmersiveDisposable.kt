/*
 * On dispose, stops the lifecycle observer, skipping that step when owner is null, then shows the
 * system bars again through the insets controller.
 */
package com.weldera.chibicar.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ImmersiveDisposable(private val owner: LifecycleOwner?, private val observer: LifecycleEventObserver, private val c: WindowInsetsControllerCompat): DisposableEffectResult { override fun dispose() { owner?.lifecycle?.removeObserver(observer); c.show(WindowInsetsCompat.Type.systemBars()) } }
