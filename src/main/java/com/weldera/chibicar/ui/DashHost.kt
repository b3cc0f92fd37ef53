/*
 * Draws the live dashboard and wires its gestures, screen state and control row. dashHostContent
 * collects the DTC base and the warnings from vm.graph and rebuilds the panel data on each
 * recomposition. It sends taps and long presses through PanelGestures, either to the callbacks or
 * to a counter that shows the control row for DriveState.PANEL_HIDE_MS. KeepScreenOn,
 * HudOrientation and Immersive each change view, activity or window state inside a
 * DisposableEffect and return a matching *Disposable object as the effect result, which runs when
 * a key changes or the composable leaves. Context.activity finds the Activity by walking the
 * ContextWrapper chain.
 */
package com.weldera.chibicar.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.dash.DashBuilder
import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.dash.DriveState
import com.weldera.chibicar.dash.PanelLayout
import com.weldera.chibicar.dash.PanelMode
import com.weldera.chibicar.dash.Sig
import com.weldera.chibicar.dashui.DashPanel
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.warn.WarnLevel
import com.weldera.chibicar.warn.Warning

/**
 * The dash tab: the live panel in [mode] with its control row. A tap enters drive mode ([onDrive])
 * or shows the controls; a long press opens the style picker ([onStyle]).
 */
@Composable
fun dashHostContent(
    vm: AppViewModel,
    st: SessionState,
    s: AppSettings,
    fs: FeatureState,
    dark: Boolean,
    mode: PanelMode,
    layout: PanelLayout,
    multiWindow: Boolean,
    picks: Boolean,
    lang: String,
    onMenu: () -> Unit,
    onMode: (PanelMode) -> Unit,
    onStyle: () -> Unit,
    onTiles: () -> Unit,
    onDrive: () -> Unit,
    onMap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dtc by vm.graph.dtcBase.collectAsStateWithLifecycle()
    val warnings by vm.graph.warnings.collectAsStateWithLifecycle()
    // Nothing here is remembered, so DashBuilder.build runs again on every recomposition with the
    // latest collected dtc and warnings values.
    val data = DashBuilder.build(st, vm.profile, lang, dtc, warnings)
    // effective receives the saved style and a lookup into the feature state; the lambda is called
    // inside effective, not here.
    val style = DashStyle.effective(s.style) { fs.style(it) }
    // Outside NORMAL the controls show after a tap and hide again; each press re-arms the timer.
    val controls = remember { mutableIntStateOf(0) }
    // Each increment changes the key, which cancels the running delay and starts a new one; for
    // example, taps at 0 s and 2 s raise the count to 1 and then 2, and the row hides
    // PANEL_HIDE_MS after the second tap. Resetting to 0 relaunches the effect, which then does
    // nothing.
    LaunchedEffect(controls.intValue) {
        if (controls.intValue > 0) { kotlinx.coroutines.delay(DriveState.PANEL_HIDE_MS); controls.intValue = 0 }
    }
    // Only a DRIVE result calls onDrive; every other result raises the counter that shows the
    // controls.
    val tap = {
        if (PanelGestures.tap(mode, multiWindow) == PanelAction.DRIVE) onDrive() else controls.intValue++
    }
    // A long press acts only on STYLE_PICKER; any other result is ignored.
    val longPress = { if (PanelGestures.longPress(mode) == PanelAction.STYLE_PICKER) onStyle() }

    KeepScreenOn()
    // Landscape is requested only while the mode is HUD.
    HudOrientation(mode == PanelMode.HUD)
    Column(modifier.fillMaxSize()) {
        // In HUD mode the warning strip is left out and the panel gets the whole column.
        if (mode != PanelMode.HUD) WarningStrip(warnings, lang, Modifier.padding(4.dp))
        DashPanel(
            data, style, dark, mode, layout, lang,
            miles = s.miles, fahrenheit = s.fahrenheit, hudMirror = s.hudMirror,
            modifier = Modifier.fillMaxWidth().weight(1f)
                .semantics {
                    // These semantics actions give accessibility services the same tap and
                    // long-press paths as the pointer detector below, which is keyed on mode and
                    // multiWindow so it restarts when they change; returning true reports the
                    // action as handled.
                    onClick { tap(); true }
                    onLongClick { longPress(); true }
                }
                .pointerInput(mode, multiWindow) { detectTapGestures(onTap = { tap() }, onLongPress = { longPress() }) },
        )
        // The split-screen hint appears only in MAP mode when the app is not already in
        // multi-window.
        if (mode == PanelMode.MAP && !multiWindow) Text(L.t(lang, "split_hint"), Modifier.padding(4.dp), fontSize = 13.sp, color = HomeColors(dark).fg)
        // The row is always visible in NORMAL mode; in the other modes it shows only while the
        // counter is above zero.
        if (mode == PanelMode.NORMAL || controls.intValue > 0) {
            FlowRow(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The builder returns a lambda over the row scope, which is invoked here with the
                // FlowRow receiver; it also gets the counter.
                DashHostFlowContent(onMenu, mode, onMode, picks, onStyle, fs, vm, onMap, onTiles, lang, controls)(this)
            }
        }
    }
}

/** HUD button text. */
fun HudButtonLabel(lang: String): @Composable RowScope.() -> Unit = {
    Text(L.t(lang, "more_hud"))
}

/** The pre-failure warnings, one pill each, red or amber by level. */
@Composable
fun WarningStrip(warnings: List<Warning>, lang: String, modifier: Modifier) {
    // With no warnings it returns early, so no empty row takes space.
    if (warnings.isEmpty()) return
    FlowRow(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (w in warnings) {
            // VOLT12 values are formatted with one decimal and all other signals with none; a null
            // value stays null and is passed as the "v" argument.
            val v = w.value?.let { Units.fmt(it, if (w.sig == Sig.VOLT12) 1 else 0) }
            // RED gets red with white text; any other level gets amber with black text.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (w.level == WarnLevel.RED) C.Red else C.Amber,
                contentColor = if (w.level == WarnLevel.RED) Color.White else Color.Black,
            ) { Text(L.t(lang, w.textKey, "v" to v), Modifier.padding(horizontal = 10.dp, vertical = 4.dp), fontSize = 14.sp) }
        }
    }
}

/** Keeps the screen on while the dash is shown. */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on the view, so the flag is set again if the hosting view changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
}

/** HUD lies on the windshield in landscape; leaving HUD frees the orientation again. */
@Composable
fun HudOrientation(hud: Boolean) {
    // Without an Activity in the context chain, no orientation is requested.
    val act = LocalContext.current.activity() ?: return
    DisposableEffect(act, hud) {
        // When hud is false nothing is requested here; the disposable receives hud and the
        // activity for the undo step.
        if (hud) act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        HudOrientationDisposable(hud, act)
    }
}

/** Hides the system bars while [on], again after every resume; they come back on dispose. */
@Composable
fun Immersive(on: Boolean) {
    // Without an Activity window the composable does nothing.
    val window = LocalContext.current.activity()?.window ?: return
    val owner = LocalLifecycleOwner.current
    DisposableEffect(window, on, owner) {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        // The bars can come back while the activity is paused, so they are hidden again on each
        // ON_RESUME while on is true.
        val again = LifecycleEventObserver { _, e ->
            if (on && e == Lifecycle.Event.ON_RESUME) c.hide(WindowInsetsCompat.Type.systemBars())
        }
        if (on) {
            // A swipe shows the bars only briefly, and they hide again without this code.
            c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            c.hide(WindowInsetsCompat.Type.systemBars())
            // The resume observer is registered only when on; the disposable receives the owner,
            // the observer and the controller.
            owner.lifecycle.addObserver(again)
        }
        ImmersiveDisposable(owner, again, c)
    }
}

/** The Activity behind this context, unwrapping ContextWrappers; null when there is none. */
fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()
