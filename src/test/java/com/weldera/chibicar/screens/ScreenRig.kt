package com.weldera.chibicar.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.compose.runtime.Composable
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import com.weldera.chibicar.ComposeTestSupport.allNodes
import com.weldera.chibicar.ComposeTestSupport.allTexts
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

/** Opens the app past consent and shows one tab screen on its view model. */
internal class Screen(val a: ComponentActivity, val vm: AppViewModel)

internal object ScreenRig {
    fun open(granted: Boolean = true, screen: @Composable (AppViewModel) -> Unit): Screen {
        val app = RuntimeEnvironment.getApplication()
        if (granted) shadowOf(app).grantPermissions(*btPermissions())
        // Each test starts from default settings (no remembered adapter, Russian, km).
        app.getSharedPreferences("chibicar", 0).edit().clear().commit()
        Elm327StandIn.install(app)
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = ViewModelProvider(a)[AppViewModel::class.java]
        vm.acceptConsent(false)
        a.setContent { ChibiTheme(ThemeMode.DAY) { screen(vm) } }
        idle()
        return Screen(a, vm)
    }

    /** Lets the main looper and the link threads run until [done] holds (at most ~20 s). */
    fun until(a: ComponentActivity, done: () -> Boolean) {
        repeat(400) { if (done()) return; idle(50); Thread.sleep(20) }
        error("timed out; screen: " + allTexts(a))
    }

    /** The compose root of the dialog shown last (dialogs have windows of their own). */
    fun dialog(): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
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
