/*
 * Fixed colours for the Compose UI, each given as ARGB with a fully opaque 0xFF alpha.
 */
package com.weldera.chibicar.ui

import androidx.compose.ui.graphics.Color

/** Shared UI colour palette. */
object C {
    val Blue = Color(0xFF2F6FED)
    val Cyan = Color(0xFF4FC3F7)
    val Amber = Color(0xFFFFB300)
    val AmberBg = Color(0xFFFFF4CE)
    val Warn = Color(0xFF4D3800)
    val Red = Color(0xFFD1242F)
    val Green = Color(0xFF2EA043)
}
