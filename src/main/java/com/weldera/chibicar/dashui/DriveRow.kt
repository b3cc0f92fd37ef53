package com.weldera.chibicar.dashui

import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.dash.Pal

/**
 * Drive row: renders the style painter shifted up by [TOP]; the back layer also gets the demo badge.
 */
class DriveRow(style: DashStyle) : StylePainter {
    private val painter = painterFor(style)

    private fun Kit.shifted(draw: () -> Unit) { cv.save(); cv.translate(0f, -TOP); draw(); cv.restore() }

    /**
     * Both layers save, shift up by TOP and restore, so the offset never leaks into later drawing.
     * The badge at y 78 lands at 24 on screen.
     */
    override fun back(k: Kit, f: Frame, pal: Pal) {
        k.cv.save(); k.cv.translate(0f, -TOP)
        painter.back(k, f, pal)
        k.demoBadge(f, pal, 1170f, 78f)
        k.cv.restore()
    }

    override fun front(k: Kit, f: Frame, pal: Pal) {
        k.cv.save(); k.cv.translate(0f, -TOP)
        painter.front(k, f, pal)
        k.cv.restore()
    }

    companion object { const val HEIGHT = 996f; private const val TOP = 54f }
}
