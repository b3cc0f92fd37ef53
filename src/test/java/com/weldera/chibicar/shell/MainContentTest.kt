/*
 * Starts the full MainActivity and walks its shell: the consent gate, home, More entries, the
 * connect wizard, language chips and one-time event toasts. Each tap goes through the local
 * clickText, which climbs from the text node to the nearest clickable ancestor and then settles
 * the screen with an idle, a layout pass and another idle. start() drops the cached view-model
 * factory first, so MainActivity's view model is built on this test's Application.
 */
package com.weldera.chibicar.shell

import com.weldera.chibicar.ComposeTestSupport.allTexts
import com.weldera.chibicar.ComposeTestSupport.composeRoot
import com.weldera.chibicar.ComposeTestSupport.idle
import com.weldera.chibicar.ComposeTestSupport.texts
import com.weldera.chibicar.ComposeTestSupport.unmergedNodes
import com.weldera.chibicar.MainActivity
import com.weldera.chibicar.ui.L
import com.weldera.chibicar.screens.ScreenRig
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SearchPhase
import com.weldera.chibicar.stubs.Elm327StandIn
import com.weldera.chibicar.ui.btPermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import androidx.compose.ui.semantics.SemanticsActions

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class MainContentTest {
    private fun start(): MainActivity {
        // Without this the view model would come from the first test's Application and its graph.
        ScreenRig.forgetViewModelFactory()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }
    /**
     * Compares with the whole translated text rather than a prefix, so a key counts only when its
     * full string is shown.
     */
    private fun shows(a: MainActivity, key: String, lang: String = "ru") =
        L.t(lang, key).let { t -> allTexts(a).any { it == t } }
    /** Taps the nearest clickable node around [text] (chips and tiles keep their text in a child). */
    private fun clickText(a: MainActivity, text: String) {
        var n = unmergedNodes(a).firstOrNull { text in texts(it) } ?: error("no '$text' in ${allTexts(a)}")
        // Climbs parents until a click action is found; parent!! throws if the root has none.
        while (SemanticsActions.OnClick !in n.config) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!.invoke()
        settle(a)
    }
    /** Robolectric runs no layout pass for a new screen by itself; measure it as a frame would. */
    private fun settle(a: MainActivity) { idle(); composeRoot(a).measureAndLayoutForTest(); idle() }
    /**
     * Back goes through the dispatcher as a system back would, then the screen settles.
     */
    private fun back(a: MainActivity) { a.onBackPressedDispatcher.onBackPressed(); settle(a) }

    @Test
    fun consentGateComesFirstAndAcceptReachesHome() {
        val a = start()
        // Before acceptance only the consent screen is shown, with no home navigation.
        assertTrue(allTexts(a).toString(), shows(a, "consent_title"))
        assertFalse(shows(a, "home_nav"))
        clickText(a, L.t("ru", "consent_accept"))
        assertTrue(allTexts(a).toString(), shows(a, "home_nav"))
        assertFalse(shows(a, "consent_title"))
    }

    @Test
    fun connectWithBluetoothOffOpensTheWizardWithoutASearch() {
        val a = start()
        clickText(a, L.t("ru", "consent_accept"))
        // Bluetooth is turned off after consent and before the connect tap.
        shadowOf(a.vm.graph.btAdapter).setEnabled(false)
        clickText(a, L.t("ru", "home_connect"))
        assertTrue(allTexts(a).toString(), shows(a, "wz_bt_off_t"))
        // Phase IDLE shows the wizard answered the Bluetooth problem without starting a search.
        assertEquals(SearchPhase.IDLE, a.vm.connector.state.value.phase)
    }

    @Test
    fun clearingCodesShowsTheClearedMessageOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Permissions and the Elm327StandIn adapter are set up before start, so the search from
        // the connect screen can find and open it.
        shadowOf(app).grantPermissions(*btPermissions())
        Elm327StandIn.install(app)
        val a = start()
        clickText(a, L.t("ru", "consent_accept"))
        clickText(a, L.t("ru", "home_more"))
        clickText(a, L.t("ru", "more_connect"))
        clickText(a, L.t("ru", "find_connect"))
        ScreenRig.until(a) { a.vm.session.state.value.conn == ConnState.CONNECTED }
        // Passes the confirmation as true directly, without going through the dialog.
        a.vm.session.clearDtcConfirmed(true)
        // The clear is followed by a fresh read of the (now empty) codes.
        ScreenRig.until(a) { ShadowToast.getTextOfLatestToast() == L.t("ru", "ev_dtc_read", "a" to 0) }
        assertTrue(ShadowToast.showedToast(L.t("ru", "ev_cleared")))
        // Exactly two toasts: the cleared message once, then the read result with zero codes.
        assertEquals(2, ShadowToast.shownToastCount())
        // The event is consumed once shown, so it does not toast again.
        assertNull(a.vm.session.state.value.event)
    }

    @Test
    fun languageChipSwitchesTheTexts() {
        val a = start()
        // The language chip is reachable on the consent screen itself.
        clickText(a, "English")
        assertTrue(allTexts(a).toString(), shows(a, "consent_title", "en"))
        assertFalse(shows(a, "consent_title"))
    }

    @Test
    fun moreEntryOpensItsScreenAndBackReturns() {
        val a = start()
        clickText(a, L.t("ru", "consent_accept"))
        clickText(a, L.t("ru", "home_more"))
        assertTrue(allTexts(a).toString(), shows(a, "more_sub"))
        clickText(a, L.t("ru", "more_connect"))
        assertTrue(allTexts(a).toString(), shows(a, "nav_connect"))
        assertFalse(shows(a, "more_sub"))
        // Each back press unwinds one screen: connect to More, then More to home.
        back(a)
        assertTrue(allTexts(a).toString(), shows(a, "more_sub"))
        back(a)
        assertTrue(allTexts(a).toString(), shows(a, "home_nav"))
    }
}
