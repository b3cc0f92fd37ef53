package com.weldera.chibicar.dash

object HudTransform {
    const val SCALE_Y = 1f

    // mirrored horizontally only for a HUD with mirroring enabled
    fun scaleX(hud: Boolean, mirror: Boolean): Float = if (hud && mirror) -1f else 1f

    // scales x around the horizontal centre of the given width
    fun mapX(x: Float, width: Float, scaleX: Float): Float = (x - width / 2f) * scaleX + width / 2f
}
