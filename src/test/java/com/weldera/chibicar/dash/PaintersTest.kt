/*
 * Paints every dashboard face onto an offscreen bitmap and checks that each one leaves some pixel
 * set. Eight data sets (ICE or EV spec, live or empty, day or night) each go through every face:
 * four per DashStyle plus the HUD. One Kit is shared and its canvas is swapped for each face, so
 * every painter draws into its own fresh bitmap, back before front.
 */
package com.weldera.chibicar.dash

import android.graphics.Bitmap
import android.graphics.Canvas
import com.weldera.chibicar.dashui.CompactPainter
import com.weldera.chibicar.dashui.DriveColumnPainter
import com.weldera.chibicar.dashui.DriveRow
import com.weldera.chibicar.dashui.Frame
import com.weldera.chibicar.dashui.HudPainter
import com.weldera.chibicar.dashui.Kit
import com.weldera.chibicar.dashui.PanelMotion
import com.weldera.chibicar.dashui.painterFor
import com.weldera.chibicar.obd.DtcSeverity
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintersTest {
    /** Every face (6 styles, HUD, compact, drive row and column) paints ICE and EV data, live and empty, by day and night. */
    @Test
    fun everyFacePaintsWithAndWithoutValues() {
        val kit = Kit(null)
        for (spec in listOf(DashSpec.ICE, DashSpec.EV)) for (live in listOf(true, false)) for (night in listOf(false, true)) {
            // Live data gives every Sig 40.0 and carries a red P0301 code. Empty data has no
            // values and no code, but every lamp of the spec stays amber in both cases.
            val d = DashData(
                spec, if (live) Sig.entries.associateWith { 40.0 } else emptyMap(),
                spec.lamps.map { Lamp(it, LampState.AMBER, "lamp_obd_demo") }, "Car", demo = live, connected = live,
                code = "P0301".takeIf { live }, codeLevel = DtcSeverity.RED.takeIf { live },
            )
            val anim = PanelMotion().apply { snap(d) }.anim
            val faces = DashStyle.entries.flatMap { s ->
                listOf(
                    Triple(painterFor(s), Palettes.of(s, night), false),
                    Triple(DriveRow(s), Palettes.of(s, night), false),
                    Triple(DriveColumnPainter(s), Palettes.of(s, night), true),
                    Triple(CompactPainter, Palettes.compact(s, night), false),
                )
            } + Triple(HudPainter, Palettes.hud(night), false)
            for ((p, pal, column) in faces) {
                // Column faces take their height from DriveColumn.heightFor(1080f, 2200f); every
                // other face uses 1080f.
                val vh = if (column) DriveColumn.heightFor(1080f, 2200f) else 1080f
                val f = Frame(d, "en", live, live, "12:00", "1.1.1", anim, column, column, vh)
                val bmp = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)
                // Scaling by 0.25 lets the 600-pixel bitmap hold 2400 units of drawing.
                kit.cv = Canvas(bmp).apply { scale(0.25f, 0.25f) }
                p.back(kit, f, pal)
                p.front(kit, f, pal)
                // A fresh ARGB_8888 bitmap is fully transparent, so sameAs fails as soon as either
                // pass has drawn anything.
                assertFalse("$p drew nothing", bmp.sameAs(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)))
            }
        }
    }
}
