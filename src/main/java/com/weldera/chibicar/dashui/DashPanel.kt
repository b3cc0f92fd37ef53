package com.weldera.chibicar.dashui

import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.core.content.res.ResourcesCompat
import com.weldera.chibicar.BuildConfig
import com.weldera.chibicar.R
import com.weldera.chibicar.dash.DashData
import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.dash.DriveColumn
import com.weldera.chibicar.dash.DriveLayout
import com.weldera.chibicar.dash.HudTransform
import com.weldera.chibicar.dash.Pal
import com.weldera.chibicar.dash.Palettes
import com.weldera.chibicar.dash.PanelLayout
import com.weldera.chibicar.dash.PanelLayouts
import com.weldera.chibicar.dash.PanelMode
import com.weldera.chibicar.dash.Sig
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt

/** Signals kept in the back layer's copy of the data; every other value is dropped there. */
private val STATIC_SIGS = setOf(Sig.RANGE_KM, Sig.CONSUMPTION, Sig.TRIP_KM)

fun painterFor(style: DashStyle): StylePainter = when (style) {
    DashStyle.A -> StyleA; DashStyle.B -> StyleB; DashStyle.V -> StyleV
    DashStyle.G -> StyleG; DashStyle.D -> StyleD; DashStyle.D_SPORT -> StyleDSport
}

/**
 * Self-contained, self-animating dashboard panel. Drive it by changing [data].
 *
 * Sized to its bounds; the design is scale-fitted and centred inside them.
 */
@Composable
fun DashPanel(
    data: DashData,
    style: DashStyle,
    dark: Boolean,
    mode: PanelMode,
    layout: PanelLayout,
    lang: String,
    miles: Boolean,
    fahrenheit: Boolean,
    hudMirror: Boolean,
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    time: String? = null,
    /** When non-null, paint this drive layout with the selected [style]. Null = pick one from [layout] and the screen size via
     * [PanelLayouts.paintAs] (none in HUD mode). */
    layoutOverride: DriveLayout? = null,
) {
    val ctx = LocalContext.current
    // If the font fails to load, the typeface is null and Kit receives null.
    val tf = remember { runCatching { ResourcesCompat.getFont(ctx, R.font.manrope) }.getOrNull() }
    val isHud = mode == PanelMode.HUD
    // Without an override the drive layout comes from [layout] and the screen size; HUD gets none.
    val cfgForOrient = LocalConfiguration.current
    val resolvedLayout = if (layoutOverride != null) layoutOverride
        else if (isHud) null else PanelLayouts.paintAs(layout, cfgForOrient.screenWidthDp, cfgForOrient.screenHeightDp)
    // The compact face applies only when there is no drive layout and the mode is not HUD.
    val isCompact = resolvedLayout == null && !isHud && layout == PanelLayout.COMPACT
    val isColumn = resolvedLayout == DriveLayout.COLUMN  // tall-strip drive layout
    // Drive-layout painter: DriveColumnPainter for COLUMN, else DriveRow. Null without a drive layout — those use the painters below.
    val drivePainter = remember(style, resolvedLayout) {
        if (resolvedLayout != null) { if (isColumn) DriveColumnPainter(style) else DriveRow(style) } else null
    }
    // A drive-layout painter wins over every other choice. Otherwise the order is HUD, then the
    // selected style, then the compact painter.
    val painter: StylePainter = drivePainter ?: when {
        isHud -> HudPainter
        !isCompact -> painterFor(style)
        else -> CompactPainter
    }
    val pal = remember(style, dark, isHud, isCompact, resolvedLayout) {
        when { isHud -> Palettes.hud(dark); isCompact -> Palettes.compact(style, dark); else -> Palettes.of(style, dark) }
    }
    // Design width for the scale-fit.
    val designW = if (isColumn) DriveColumn.WIDTH else if (isCompact) CW else W
    // Design height for the scale-fit, shared by the back and the front layer so both stay aligned.
    val heightOf: (Float, Float) -> Float = remember(isColumn, resolvedLayout, isCompact) {
        { w, h -> if (isColumn) DriveColumn.heightFor(w, h) else if (resolvedLayout != null) DriveRow.HEIGHT else if (isCompact) CH else H }
    }

    // Clock: re-read the local time every 5s. A caller may inject a fixed [time]; then no tick runs.
    val clock = remember(time) { mutableStateOf(time ?: now()) }
    if (time == null) {
        LaunchedEffect(Unit) {
            while (true) { clock.value = now(); delay(5000) } // a minute boundary lands within 5s
        }
    }

    // Self-animating: mutable lerp state advanced per frame; a tick counter forces a redraw only while values are in motion.
    val motion = remember { PanelMotion().apply { snap(data) } }
    // The frame loop is started once with key Unit, so it reads the newest data through this state
    // instead of restarting on every change.
    val latest = rememberUpdatedState(data)
    val tick = remember { mutableIntStateOf(0) }
    if (animate) {
        LaunchedEffect(Unit) {
            var last = 0L
            while (true) {
                withFrameNanos { now ->
                    val dt = if (last == 0L) 0f else (now - last) / 1_000_000_000f
                    last = now
                    if (motion.step(latest.value, dt)) tick.intValue++ // moving → repaint; settled → skip
                }
            }
        }
    } else motion.snap(data)

    // Back-layer data: only the static readouts.
    val fv = data.values.filterKeys { it in STATIC_SIGS }
    val stripped = data.copy(values = fv)
    // When the stripped copy is equal to the previous one, the earlier instance is reused. The
    // back layer then gets an unchanged argument unless a range, consumption or trip value
    // changes.
    val fd = remember(stripped) { stripped }
    // Compact face: SPORT chip for D_SPORT and G, COMFORT otherwise.
    if (isCompact) CompactPainter.chip = if (style == DashStyle.D_SPORT || style == DashStyle.G) "SPORT" else "COMFORT"

    val name = style.id + if (isHud) " HUD" else ""
    // HUD: HudTransform decides the horizontal scale (mirroring) from the mode and [hudMirror]; the vertical scale stays 1.
    Box(
        modifier
            .semantics { contentDescription = "ChibiCar $name" }
            .graphicsLayer { scaleX = HudTransform.scaleX(isHud, hudMirror); scaleY = HudTransform.SCALE_Y },
    ) {
        BackLayer(painter, fd, pal, tf, designW, heightOf, resolvedLayout != null, isColumn, lang, miles, fahrenheit, clock.value)
        // Each layer has its own Kit because kit.cv is reassigned to that layer's canvas on every
        // draw pass.
        val kit = remember(tf) { Kit(tf) }
        // Animated front layer in its own Canvas on top of the back layer.
        Canvas(Modifier.fillMaxSize().graphicsLayer()) {
            tick.intValue  // read state → this block redraws on every animation tick
            val designH = heightOf(size.width, size.height)
            // Only the front layer gets the live data and the motion state. The back layer is
            // painted with a fresh Anim().
            val f = Frame(data, lang, miles, fahrenheit, clock.value, BuildConfig.VERSION_NAME, motion.anim, resolvedLayout != null, isColumn, designH)
            fit(size.width, size.height, designW, designH) { s, cx, cy ->
                kit.cv = drawContext.canvas.nativeCanvas
                // The transform is saved and then restored after the painter runs, so the scale
                // and offset do not leak into later drawing on the same canvas.
                kit.cv.save(); kit.cv.translate(cx, cy); kit.cv.scale(s, s)
                painter.front(kit, f, pal)
                kit.cv.restore()
            }
        }
    }
}

/** Static back layer: the palette's vertical gradient over the full bounds, then the painter's back pass in the fitted design space. */
@Composable
private fun BackLayer(painter: StylePainter, data: DashData, pal: Pal, tf: Typeface?, designW: Float, heightOf: (Float, Float) -> Float, hasLayout: Boolean, isColumn: Boolean, lang: String, miles: Boolean, fahrenheit: Boolean, time: String) {
    val kit = remember(tf) { Kit(tf) }
    Canvas(Modifier.fillMaxSize().graphicsLayer()) {
        val designH = heightOf(size.width, size.height)
        val f = Frame(data, lang, miles, fahrenheit, time, BuildConfig.VERSION_NAME, Anim(), hasLayout, isColumn, designH)
        // A palette without bg0 or bg1 falls back to bg, which gives a flat fill.
        val g0 = if (pal.keys.contains("bg0")) pal.get("bg0") else pal.get("bg")
        val g1 = if (pal.keys.contains("bg1")) pal.get("bg1") else pal.get("bg")
        kit.cv = drawContext.canvas.nativeCanvas
        kit.vgrad(size.width, size.height, g0, g1) // gradient over the FULL bounds, not just the fitted content
        fit(size.width, size.height, designW, designH) { s, cx, cy ->
            kit.cv.save(); kit.cv.translate(cx, cy); kit.cv.scale(s, s)
            painter.back(kit, f, pal)
            kit.cv.restore()
        }
    }
}

/** Uniformly fit a [vw]x[vh] design into [w]x[h] and hand back the scale and the pixel-rounded centring offsets. */
private inline fun fit(w: Float, h: Float, vw: Float, vh: Float, draw: (Float, Float, Float) -> Unit) {
    // A zero or negative scale means bounds that are empty or not yet laid out, so nothing is
    // drawn. For example, 1200x540 bounds with a 2340x1080 design give s = min(0.513, 0.5) = 0.5
    // and offsets (15, 0). Rounding the offsets to whole pixels lets the back and front layers
    // line up exactly.
    val s = minOf(w / vw, h / vh); if (s <= 0f) return
    draw(s, ((w - vw * s) / 2f).roundToInt().toFloat(), ((h - vh * s) / 2f).roundToInt().toFloat())
}

/**
 * The time is a 24-hour "HH:mm" string, for example "07:05".
 */
private fun now(): String = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
