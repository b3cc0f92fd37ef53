/*
 * Shows the full-screen drive mode: each recomposition rebuilds the dashboard data from the
 * session state, settings and the graph's DTC and warning flows, and hands it to DashPanel with a
 * layout chosen from the available size. Taps, long presses, back presses and the panel timeout
 * all pass through onEvent, which reduces the DriveState and calls the latest onExit once the
 * reduced state is off. The drive state then drives three window effects: keep-screen-on,
 * immersive mode and brightness. The brightness panel's slider previews a value live through the
 * bright state and the WindowBrightness effect, and saves it once on release.
 */
package com.weldera.chibicar.ui

import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.dash.DashBuilder
import com.weldera.chibicar.dash.DriveBrightness
import com.weldera.chibicar.dash.DriveEvent
import com.weldera.chibicar.dash.DriveLayout
import com.weldera.chibicar.dash.DriveState
import com.weldera.chibicar.dash.PanelLayout
import com.weldera.chibicar.dash.PanelMode
import com.weldera.chibicar.dashui.DashPanel
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.session.SessionState
import kotlin.math.roundToInt

/** Keep-screen-on on the host window while [on]; the flag is cleared on dispose. */
@Composable
private fun WindowKeepsScreenOn(on: Boolean) {
    // If the context resolves to no activity, the composable returns early and no flag is ever
    // touched.
    val window = LocalContext.current.activity()?.window ?: return
    // Keyed on on, so a change from true to false first disposes the old effect, which clears the
    // flag, and the new effect then adds nothing.
    DisposableEffect(window, on) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Checks the captured on, so dispose clears the flag only when this same effect
            // instance added it.
            if (on) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

/** Apply the drive-local brightness to the host window; the override is dropped when the window leaves. */
@Composable
private fun WindowBrightness(brightness: Int?) {
    val window = LocalContext.current.activity()?.window ?: return
    // Its dispose is empty, so a brightness change goes straight from the old override to the new
    // one without a pass through the system default in between.
    DisposableEffect(window, brightness) {
        setWindowBrightness(window, DriveBrightness.window(brightness))
        onDispose { }
    }
    // Keyed only on window, so this effect is not restarted by brightness changes; its reset runs
    // only when the window changes or the composable leaves.
    DisposableEffect(window) {
        onDispose { setWindowBrightness(window, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) }
    }
}

/**
 * Set the window brightness.
 */
private fun setWindowBrightness(
    window: Window,
    brightness: Float,
) {
    // Changing the returned attributes alone does not update the window; assigning them back is
    // what makes it apply the new brightness.
    val attrs = window.attributes
    attrs.screenBrightness = brightness
    window.attributes = attrs
}

/**
 * The caller must stop composing DriveHost when onExit is called, because onEvent calls it and
 * leaves the rest of the lifecycle to the caller.
 */
@Composable
fun DriveHost(
    vm: AppViewModel,
    st: SessionState,
    s: AppSettings,
    fs: FeatureState,
    night: Boolean,
    onExit: () -> Unit,
) {
    val lang = s.lang
    // Lifecycle-aware collection stops updates while the host lifecycle is below STARTED.
    val dtc by vm.graph.dtcBase.collectAsStateWithLifecycle()
    val warnings by vm.graph.warnings.collectAsStateWithLifecycle()
    val data = DashBuilder.build(st, vm.profile, lang, dtc, warnings)
    val style = com.weldera.chibicar.dash.DashStyle.effective(s.style) { fs.style(it) }
    val bg = com.weldera.chibicar.dash.Palettes.compact(style, night)["bg0"]

    // This is plain remember, so the entered state lasts across recompositions but not across a
    // configuration change. The hint uses rememberSaveable, so it stays dismissed after such a
    // change.
    var drive by remember { mutableStateOf(DriveState().enter()) }
    // A counter whose only job is to re-key the panel timeout effect; its value is never read.
    var tick by remember { mutableIntStateOf(0) }
    var hint by rememberSaveable { mutableStateOf(true) }

    // rememberUpdatedState lets the effects and gesture handlers call the latest onExit.
    val exit = rememberUpdatedState(onExit)
    /** Apply one event: reduce, clear the hint, and leave drive mode once the reduced state is off. */
    fun onEvent(event: DriveEvent) {
        drive = drive.reduce(event)
        hint = false
        if (!drive.on) exit.value()
    }

    val savedBrightness = s.driveBrightness
    // Re-keyed on the saved setting: after onDone stores 40, savedBrightness becomes 40 and bright
    // starts again from 40, which matches the preview.
    var bright by remember(savedBrightness) { mutableStateOf(savedBrightness) }

    // The brightness panel collapses after 4 s without a drag (each drag re-keys via `tick`);
    // the collapse goes through the reducer as PANEL_TIMEOUT.
    LaunchedEffect(drive.brightnessPanel, tick) {
        // A change of either key cancels the pending delay. A drag at 3 s into the countdown
        // therefore starts a full new wait, and PANEL_TIMEOUT fires only after a pause with no
        // drags.
        if (drive.brightnessPanel) {
            kotlinx.coroutines.delay(DriveState.PANEL_HIDE_MS)
            onEvent(DriveEvent.PANEL_TIMEOUT)
        }
    }
    // Runs once per composition entry and only clears the hint, so running it again after the hint
    // is already gone changes nothing.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(DriveState.HINT_MS)
        hint = false
    }

    WindowKeepsScreenOn(drive.keepScreenOn)
    Immersive(drive.immersive)
    WindowBrightness(bright)
    // Enabled only while drive.on, so once drive mode is off the back press goes to the other
    // handlers again.
    BackHandler(enabled = drive.on) { onEvent(DriveEvent.BACK) }

    // Long presses in drive mode use LongPress's view configuration.
    val viewConfiguration = LocalViewConfiguration.current

    BoxWithConstraints(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color(bg))) {
        // maxWidth and maxHeight are Dp values, so the layout is chosen from dp sizes, not pixels.
        val layout = DriveLayout.choose(maxWidth.value, maxHeight.value)
        // Provided below so that detectTapGestures, which reads the view configuration of its own
        // node, uses this configuration when deciding what counts as a long press.
        val longPressConfig = remember(viewConfiguration) { LongPress(viewConfiguration) }
        CompositionLocalProvider(LocalViewConfiguration provides longPressConfig) {
            Column(
                Modifier
                    .fillMaxSize()
                    .semantics {
                        // These semantics actions mirror the tap and long-press gestures for
                        // accessibility services; returning true reports the action as handled.
                        contentDescription = L.t(lang, "drive_mode")
                        onClick(label = L.t(lang, "drive_brightness")) {
                            onEvent(DriveEvent.TAP)
                            true
                        }
                        onLongClick(label = L.t(lang, "drive_exit")) {
                            onEvent(DriveEvent.LONG_PRESS)
                            true
                        }
                    }.pointerInput(Unit) {
                        // Keyed on Unit, so the detector is never restarted. It still acts on
                        // current state because onEvent writes through remembered state holders and
                        // exit goes through rememberUpdatedState.
                        detectTapGestures(
                            onTap = { onEvent(DriveEvent.TAP) },
                            onLongPress = { onEvent(DriveEvent.LONG_PRESS) },
                        )
                    }.windowInsetsPadding(WindowInsets.displayCutout),
            ) {
                WarningStrip(warnings, lang, Modifier.align(Alignment.CenterHorizontally).padding(4.dp))
                // weight(1f) gives the panel all the height the warning strip leaves over.
                DashPanel(
                    data = data,
                    style = style,
                    dark = night,
                    mode = PanelMode.NORMAL,
                    layout = PanelLayout.FULL,
                    lang = lang,
                    miles = s.miles,
                    fahrenheit = s.fahrenheit,
                    hudMirror = s.hudMirror,
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    layoutOverride = layout,
                )
            }
        }
        // A one-line gesture hint on entry, hidden after the first event or 3.5 s.
        if (hint) {
            // Declared after the Column inside the same box, so it draws on top of the dashboard.
            Surface(
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.displayCutout)
                    .padding(4.dp),
                shape = RoundedCornerShape(12.dp),
                color = androidx.compose.ui.graphics.Color(0xE6101420),
                contentColor = androidx.compose.ui.graphics.Color.White,
            ) {
                Text(
                    L.t(lang, "drive_hint"),
                    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
        }
        if (drive.brightnessPanel) {
            // onMove updates bright, which WindowBrightness applies at once, and bumps tick to
            // restart the hide countdown. onDone writes the value to the settings.
            BrightnessPanel(
                lang = lang,
                percent = bright,
                onMove = {
                    bright = it
                    tick++
                },
                onDone = { p -> vm.update { it.copy(driveBrightness = p) } },
                modifier = Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.displayCutout),
            )
        }
    }
}

/** Drag-to-set dimmer for the drive window brightness. */
@Composable
private fun BrightnessPanel(
    lang: String,
    percent: Int?,
    onMove: (Int) -> Unit,
    onDone: (Int) -> Unit,
    modifier: Modifier,
) {
    // Unkeyed remember: while the panel stays shown, pos ignores later changes to percent and
    // follows only the slider. When percent is null, the slider starts at START_PERCENT while the
    // label still shows the system text.
    var pos by remember { mutableFloatStateOf(percent?.toFloat() ?: DriveBrightness.START_PERCENT.toFloat()) }
    Surface(
        modifier
            .padding(12.dp)
            .widthIn(max = 560.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = androidx.compose.ui.graphics.Color(0xE6101420),
        contentColor = androidx.compose.ui.graphics.Color.White,
    ) {
        Column(
            // Consumes taps inside the panel so they don't reach the drive surface's tap handler.
            Modifier
                .pointerInput(Unit) { detectTapGestures {} }
                .padding(horizontal = 18.dp, vertical = 10.dp),
        ) {
            // SpaceBetween puts the title and the value at opposite ends, and FlowRow wraps the
            // value to a new line when both don't fit.
            FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(L.t(lang, "drive_brightness"), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Shows the system label only until the first move, because onMove makes percent
                // non-null.
                Text(
                    if (percent == null) L.t(lang, "drive_brightness_sys") else "$percent %",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Values are rounded to whole percents, so 37.6 is reported as 38, both during the
            // drag and on release.
            Slider(
                value = pos,
                onValueChange = {
                    pos = it
                    onMove(it.roundToInt())
                },
                valueRange = 0f..100f,
                // Live preview while dragging; the setting is saved once on release.
                onValueChangeFinished = { onDone(pos.roundToInt()) },
                modifier =
                    Modifier
                        .heightIn(min = 48.dp)
                        .semantics { contentDescription = L.t(lang, "drive_brightness") },
            )
        }
    }
}
