/*
 * Draws the app's root screen: a consent gate first, then, once consent is accepted, a screen
 * chosen from a saveable stack of tabs. It collects the session, connector and graph flows, and
 * turns every button and menu callback into a stack push or pop, a panel-mode change, or a
 * navigation-app launch. The style picker and drive view replace everything else while their flags
 * are set. The navigation-app chooser dialog is drawn last, on top of the current tab.
 */
package com.weldera.chibicar

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.net.toUri
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldera.chibicar.dash.NavApp
import com.weldera.chibicar.dash.NavChoice
import com.weldera.chibicar.dash.PanelLayouts
import com.weldera.chibicar.dash.PanelMode
import com.weldera.chibicar.dash.SignalResolver
import com.weldera.chibicar.dash.SplitMap
import com.weldera.chibicar.plugin.BannerRule
import com.weldera.chibicar.plugin.Feature
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.ui.AppSettings
import com.weldera.chibicar.ui.ConnStatus
import com.weldera.chibicar.ui.ConnectPanel
import com.weldera.chibicar.ui.ConsentScreen
import com.weldera.chibicar.ui.DriveHost
import com.weldera.chibicar.ui.DtcList
import com.weldera.chibicar.ui.HomeBanner
import com.weldera.chibicar.ui.HomeButton
import com.weldera.chibicar.ui.HomeColors
import com.weldera.chibicar.ui.HomeRules
import com.weldera.chibicar.ui.HomeScreen
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.ui.LightBars
import com.weldera.chibicar.ui.MoreItem
import com.weldera.chibicar.ui.MoreScreen
import com.weldera.chibicar.ui.NavLauncher
import com.weldera.chibicar.ui.NavStack
import com.weldera.chibicar.ui.RadioStart
import com.weldera.chibicar.ui.Soh
import com.weldera.chibicar.ui.StylePicker
import com.weldera.chibicar.ui.Tab
import com.weldera.chibicar.ui.WizardRule
import com.weldera.chibicar.ui.CarScreen
import com.weldera.chibicar.ui.ConnectScreen
import com.weldera.chibicar.ui.ConnectWizardScreen
import com.weldera.chibicar.ui.DtcScreen
import com.weldera.chibicar.ui.LogScreen
import com.weldera.chibicar.ui.MaintScreen
import com.weldera.chibicar.ui.SettingsScreen
import com.weldera.chibicar.ui.TuroSection
import com.weldera.chibicar.ui.ValuesScreen
import com.weldera.chibicar.ui.dashHostContent
import com.weldera.chibicar.ui.diagnose
import com.weldera.chibicar.ui.isNight

/** The app's root: the consent gate until it is accepted, then the tab stack with Home at its bottom. */
@Composable
fun MainContent(act: MainActivity, s: AppSettings) {
    val vm = act.vm
    val lang = s.lang
    val dark = isNight(s.theme)
    // Returning here means none of the flows below are collected and no tab state exists until
    // consent is accepted.
    if (!s.consent.accepted) {
        ConsentScreen(lang, dark, onLang = { code -> vm.update { it.copy(lang = code) } }, onAccept = vm::acceptConsent)
        return
    }
    val st by vm.session.state.collectAsStateWithLifecycle()
    val search by vm.connector.state.collectAsStateWithLifecycle()
    val flags by vm.graph.flags.collectAsStateWithLifecycle()
    val dtcBase by vm.graph.dtcBase.collectAsStateWithLifecycle()
    val banner by vm.graph.banner.collectAsStateWithLifecycle()
    val slots by vm.graph.bannerSlots.collectAsStateWithLifecycle()
    val update by vm.graph.update.collectAsStateWithLifecycle()
    // Rebuilt only when the feature settings or the remote flags change.
    val fs = remember(s.features, flags) { FeatureState(s.features, flags) }
    val d = diagnose(vm, st, search)
    // Each one-shot session event once as a toast; a refused clear names its reason (deny_*).
    LaunchedEffect(st.event, st.eventArg) {
        // The effect restarts whenever the event or its argument changes; a null event does
        // nothing.
        val e = st.event ?: return@LaunchedEffect
        // For example, event "ev_clear_denied" with argument "x" puts the translation of "deny_x"
        // into the {a} placeholder; any other event passes its raw argument.
        val a = if (e == "ev_clear_denied" && st.eventArg != null) L.t(lang, "deny_" + st.eventArg) else st.eventArg
        Toast.makeText(act, L.t(lang, e, "a" to a), Toast.LENGTH_LONG).show()
        vm.session.clearEvent()
    }

    // The stack, panel mode and picker and drive flags survive recreation through
    // rememberSaveable; the chooser list below uses plain remember and is lost.
    var stack by rememberSaveable { mutableStateOf(NavStack.HOME) }
    var mode by rememberSaveable { mutableStateOf(PanelMode.NORMAL) }
    var picker by rememberSaveable { mutableStateOf(false) }
    var drive by rememberSaveable { mutableStateOf(false) }
    // A non-empty list opens the navigation-app chooser dialog at the end of this function.
    var ask by remember { mutableStateOf<List<NavApp>>(emptyList()) }
    fun open(t: Tab) { stack = NavStack.push(stack, t) }
    val back = { stack = NavStack.pop(stack) }
    fun say(key: String) = Toast.makeText(act, L.t(lang, key), Toast.LENGTH_LONG).show()
    fun browse(url: String) = act.startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
    fun launch(app: NavApp) {
        // A successful launch switches the dash panel to MAP mode; a failed one only shows a
        // toast.
        if (NavLauncher.open(act, app)) mode = PanelMode.MAP else say("split_none")
    }
    fun map() {
        // The feature gate comes first, so with the split map off no installed apps are queried.
        if (!fs.on(Feature.SPLIT_MAP)) return say("home_nav_off")
        // None shows a toast, One launches directly, and Ask stores the candidates so the dialog
        // can offer them.
        when (val c = SplitMap.choose { NavLauncher.installed(act, it) }) {
            NavChoice.None -> say("split_none")
            is NavChoice.One -> launch(c.app)
            is NavChoice.Ask -> ask = c.apps
        }
    }
    val onItem: (MoreItem) -> Unit = { item ->
        when (item) {
            MoreItem.STYLE -> picker = true
            // Flips polling on the session directly; no tab is opened.
            MoreItem.POLLING -> vm.session.pollingEnabled = !vm.session.pollingEnabled
            // The mode is set before DASH is pushed, so the dash opens already in HUD mode.
            MoreItem.HUD -> { mode = PanelMode.HUD; open(Tab.DASH) }
            // DASH is pushed even when map() then refuses, so the user lands on the dash either
            // way.
            MoreItem.MAP -> { open(Tab.DASH); map() }
            MoreItem.CONNECT -> open(Tab.CONNECT)
            MoreItem.VALUES -> open(Tab.VALUES)
            MoreItem.CAR -> open(Tab.CAR)
            MoreItem.MAINT -> open(Tab.MAINT)
            MoreItem.SETTINGS -> open(Tab.SETTINGS)
            MoreItem.LOG -> open(Tab.LOG)
        }
    }

    // Enabled only above the bottom entry, so back at Home falls through to the next back handler.
    BackHandler(stack.size > 1, back)
    // The picker is checked before drive, so when both flags are set the picker wins; both return
    // before the tab Surface is drawn.
    if (picker) {
        StylePicker(vm, s, fs, dark) { picker = false }
        return
    }
    if (drive) {
        DriveHost(vm, st, s, fs, dark) { drive = false }
        return
    }
    // Only the top of the stack is shown. DASH and MORE use the home colours, and light system
    // bars appear only on other tabs in the light theme.
    val tab = stack.last()
    val home = tab == Tab.DASH || tab == Tab.MORE
    LightBars(!home && !dark)
    Surface(Modifier.fillMaxSize(), color = if (home) HomeColors(dark).bg else MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            when (tab) {
                Tab.DASH -> {
                    // Computed once and shared by the home header and the connect panel.
                    val status = ConnStatus.text(lang, st, search)
                    HomeScreen(
                        st, s, vm.profile.dashTitle.get(lang), dark,
                        code = DtcList.worst(st.dtcs, dtcBase, st.mil?.milOn)?.first?.code,
                        notice = update?.let { L.t(lang, "upd_title", "v" to it.versionName) }
                            ?: banner?.first?.text(lang)?.takeIf { it.isNotEmpty() },
                        onNotice = {
                            if (update != null) open(Tab.SETTINGS)
                            else banner?.let { browse(it.first.url) }
                        },
                        showHint = !HomeRules.connectButton(st.conn),
                        status = status,
                        soh = Soh.of(st, vm.profile) as? Soh.Value,
                        problem = if (WizardRule.show(d, st, search)) L.t(lang, d.titleKey) else null,
                        onProblem = { open(Tab.WIZARD) },
                        onButton = { b ->
                            when (b) {
                                // Same path as the menu's MAP item, but without a push, since DASH
                                // is already on top.
                                HomeButton.NAVIGATION -> map()
                                // A toast appears only when RadioStart.open reports that nothing
                                // was opened.
                                HomeButton.RADIO -> if (!RadioStart.open(act)) say("home_radio_none")
                                HomeButton.VOICE -> say("home_voice_soon")
                                HomeButton.ERRORS -> open(Tab.DTC)
                                HomeButton.MORE -> open(Tab.MORE)
                            }
                        },
                        onStyle = { picker = true },
                        banner = {
                            val speed = SignalResolver.speed(st, vm.profile, System.currentTimeMillis())
                            if (BannerRule.visible(speed, mode, fs.on(Feature.BANNER), drive, act.multiWindow))
                                HomeBanner(slots, L.t(lang, "banner_text"), HomeColors(dark), ::browse)
                        },
                    ) {
                        // showHint above is the negation of this test, so the hint appears only
                        // when the dash content replaces the connect panel.
                        if (HomeRules.connectButton(st.conn)) {
                            // Connecting starts only when the phone reports ready; otherwise the
                            // wizard opens instead.
                            ConnectPanel(st, lang, dark, status, onWhy = { open(Tab.WIZARD) },
                                onConnect = { if (vm.phone().ready) vm.connector.findAndConnect() else open(Tab.WIZARD) })
                        } else BoxWithConstraints {
                            // The constraints are dp values truncated to Int, e.g. a width of
                            // 411.4dp becomes 411.
                            val layout = PanelLayouts.choose(maxWidth.value.toInt(), maxHeight.value.toInt(), act.multiWindow, mode)
                            // Setting drive here makes the next composition return early into
                            // DriveHost; its close callback clears the flag.
                            dashHostContent(vm, st, s, fs, dark, mode, layout, act.multiWindow, fs.on(Feature.DASH_STYLES), lang,
                                onMenu = { open(Tab.MORE) }, onMode = { mode = it }, onStyle = { picker = true },
                                onTiles = { open(Tab.VALUES) }, onDrive = { drive = true }, onMap = ::map)
                        }
                    }
                }
                Tab.MORE -> MoreScreen(vm, st, s, fs, dark, onBack = back, onTuro = { open(Tab.TURO) }, onItem = onItem)
                Tab.CONNECT -> ConnectScreen(vm, lang, back, onWizard = { open(Tab.WIZARD) })
                Tab.VALUES -> ValuesScreen(vm, lang, back)
                Tab.DTC -> DtcScreen(vm, lang, back)
                Tab.CAR -> CarScreen(vm, lang, back)
                Tab.MAINT -> MaintScreen(vm, lang, back)
                Tab.SETTINGS -> SettingsScreen(vm, lang, back)
                Tab.LOG -> LogScreen(vm, lang, back)
                // The wizard can push LOG on top of itself, so back from the log returns to the
                // wizard.
                Tab.WIZARD -> ConnectWizardScreen(vm, lang, back, onLog = { open(Tab.LOG) })
                Tab.TURO -> TuroSection(vm, lang, back)
            }
        }
    }
    // Drawn after the Surface so it overlays the current tab; dismissing it clears the list and
    // launches nothing.
    if (ask.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { ask = emptyList() },
            title = { Text(L.t(lang, "split_ask")) },
            text = {
                Column {
                    // The list is cleared before launch, so the dialog closes whether the launch
                    // succeeds or not.
                    ask.forEach { app ->
                        TextButton({ ask = emptyList(); launch(app) }) { Text(L.t(lang, app.labelKey)) }
                    }
                }
            },
            confirmButton = {},
        )
    }
}
