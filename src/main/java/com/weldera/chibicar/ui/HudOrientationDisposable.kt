/*
 * On dispose, sets the orientation back to unspecified only when hud was true; otherwise disposing
 * does nothing.
 */
package com.weldera.chibicar.ui

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

class HudOrientationDisposable(private val hud: Boolean, private val act: Activity): DisposableEffectResult { override fun dispose() { if (hud) act.requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED } }
