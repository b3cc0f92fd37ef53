package com.weldera.chibicar.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.compose.runtime.Composable
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import com.weldera.chibicar.ComposeTestSupport.allNodes
import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.clickText
import com.weldera.chibicar.ComposeTestSupport.composeRoot
import com.weldera.chibicar.ComposeTestSupport.texts
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.ui.AppViewModel
import com.weldera.chibicar.ui.ChibiTheme
import com.weldera.chibicar.ui.ThemeMode
import com.weldera.chibicar.ui.btPermissions
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.coroutines.ContinuationInterceptor

/** Opens the app past consent and shows one tab screen on its view model. */
internal class Screen(val a: ComponentActivity, val vm: AppViewModel, val elm: Elm327StandIn)

internal object ScreenRig {
    fun open(granted: Boolean = true, screen: @Composable (AppViewModel) -> Unit): Screen {
        unstickUiDispatcher()
        val app = RuntimeEnvironment.getApplication()
        if (granted) shadowOf(app).grantPermissions(*btPermissions())
        val elm = Elm327StandIn.install(app)
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The default factory is a static that keeps the first test's Application (and graph).
        val vm = ViewModelProvider(a, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        vm.acceptConsent(false)
        a.setContent { ChibiTheme(ThemeMode.DAY) { screen(vm) } }
        idle()
        return Screen(a, vm, elm)
    }

    /** The default view-model factory is a static that keeps the first test's Application, so a
     *  later activity's view model would reach that test's graph; forget it. */
    fun forgetViewModelFactory() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Compose's static main dispatcher outlives the test: when Robolectric empties the looper after
     * a test its posted dispatch is dropped, its "scheduled" flags stay set and no later test
     * recomposes. Clear them as the next test starts, so the queued work runs again.
     */
    fun unstickUiDispatcher() {
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        fun f(name: String) = d.javaClass.getDeclaredField(name).apply { isAccessible = true }
        f("scheduledTrampolineDispatch").setBoolean(d, false)
        f("scheduledFrameDispatch").setBoolean(d, false)
        // The choreographer's dropped vsync leaves it "scheduled" too: no frame would come.
        Choreographer::class.java.getDeclaredField("mFrameScheduled").apply { isAccessible = true }
            .setBoolean(Choreographer.getInstance(), false)
    }

    /** Robolectric draws no frames, so Compose's pending measure and layout (lazy items) run here. */
    fun texts(a: ComponentActivity): List<String> {
        composeRoot(a).measureAndLayoutForTest()
        return allTexts(a)
    }

    fun click(a: ComponentActivity, text: String) {
        composeRoot(a).measureAndLayoutForTest()
        clickText(a, text)
    }

    /** Lets the main looper and the link threads run until [done] holds (at most ~20 s). */
    fun until(a: ComponentActivity, done: () -> Boolean) {
        repeat(400) { composeRoot(a).measureAndLayoutForTest(); if (done()) return; idle(50); Thread.sleep(20) }
        error("timed out; screen: " + texts(a))
    }

    /** The compose root of the dialog shown last (dialogs have windows of their own). */
    private fun dialog(): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!.also { it.measureAndLayoutForTest() }
    }

    fun dialogNodes() = allNodes(dialog().semanticsOwner.unmergedRootSemanticsNode)
    fun dialogTexts() = dialogNodes().flatMap { texts(it) }

    fun clickDialog(text: String) {
        allNodes(dialog().semanticsOwner.rootSemanticsNode)
            .first { text in texts(it) && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun connect(s: Screen) {
        s.vm.connector.findAndConnect()
        until(s.a) { s.vm.session.state.value.conn == ConnState.CONNECTED }
    }
}
