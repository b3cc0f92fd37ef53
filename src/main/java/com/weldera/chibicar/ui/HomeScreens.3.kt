package com.weldera.chibicar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldera.chibicar.session.SessionState

/**
 * The home screen: header, optional problem and notice bars, the caller's
 * panel and the home buttons, either as a grid of rows below the panel or as
 * a column beside it on wide screens.
 */
@Composable
fun HomeScreen(
    st: SessionState,
    s: AppSettings,
    title: String,
    dark: Boolean,
    code: String?,
    notice: String?,
    onNotice: () -> Unit,
    showHint: Boolean,
    status: String,
    soh: Soh.Value?,
    problem: String?,
    onProblem: () -> Unit,
    onButton: (HomeButton) -> Unit,
    onStyle: () -> Unit = {},
    panel: @Composable () -> Unit
) {
    val lang = s.lang
    // Keyed on dark, so colors are rebuilt only when the theme flips.
    val c = remember(dark) { HomeColors(dark) }
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
    ) {
        val width = maxWidth.value.toInt()
        val height = maxHeight.value.toInt()
        val sideLayout = HomeRules.sideButtons(width, height)
        // Short screens also drop the hint line above the grid.
        val short = maxHeight < 600.dp
        // Grid row height follows the screen height within a touch-target
        // range; a large font scale and short screens use fixed heights.
        val gridRowHeight: Dp = when {
            // Checked before short, so a large font gets 110.dp even on a short screen. Otherwise
            // an 800.dp tall screen gives 92.dp, and 1200.dp gives 138.dp capped to 120.dp.
            fontScale > 1.3f -> 110.dp
            short -> 72.dp
            else -> (maxHeight * 0.115f).coerceIn(78.dp, 120.dp)
        }
        Column(Modifier.fillMaxSize()) {

            // ----- header ------------------------------------------------
            HomeHeader(st, s, title, c, status, soh)

            // The notice wins over the problem bar, so at most one bar shows under the header.
            if (problem != null && notice == null) {
                Row(Modifier.fillMaxWidth().background(Color(0xFF3B2A08))
                    .clickable(role = Role.Button, onClick = onProblem)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(problem, color = Color(0xFFFFD58A),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp, modifier = Modifier.weight(1f))
                    // Kept to one line so the problem text, weighted to the rest of the row, wraps
                    // instead.
                    Text(L.t(lang, "wz_more"),
                        color = Color(0xFFFFD58A), fontSize = 13.sp,
                        softWrap = false, maxLines = 1)
                }
            }
            // Notice bar; tapping it calls onNotice.
            if (notice != null) {
                Text(notice,
                    color = c.fg, fontSize = 14.sp, lineHeight = 18.sp,
                    modifier = Modifier.fillMaxWidth()
                        .background(c.tile)
                        .clickable(onClick = onNotice)
                        .padding(horizontal = 12.dp, vertical = 8.dp))
            }

            // ----- body: panel plus buttons -----------------------------
            if (sideLayout) {
                Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { panel() }
                    // For example, 1000.dp wide gives 190.dp, and 1600.dp gives 304.dp capped to
                    // 240.dp.
                    Column(
                        modifier = Modifier
                            .width((maxWidth * 0.19f).coerceIn(140.dp, 240.dp))
                            .fillMaxHeight()
                            .padding(6.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // Here every entry shares the column height equally; the grid uses ROWS
                        // instead.
                        HomeButton.entries.forEach { b ->
                            HomeTile(b, st, lang, code, Modifier.fillMaxWidth().weight(1f),
                                row = true, c, maxWidth, maxHeight, fontScale > 1.3f,
                                sideLayout, short) { onButton(b) }
                        }
                    }
                }
            } else {
                // The grid below has no weight, so the panel gets whatever height the hint and
                // grid leave.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) { panel() }
                if (showHint && !short) {
                    val hint = L.t(lang, "home_hint")
                    FitText(hint, 12.sp, c.dim, Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .clickable(role = Role.Button, onClick = onStyle)
                        .semantics { contentDescription = L.t(lang, "set_style") })
                }
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    HomeButton.ROWS.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Each row splits its width equally among its own buttons.
                            row.forEach { b ->
                                HomeTile(b, st, lang, code, Modifier.weight(1f).height(gridRowHeight), false,
                                    c, maxWidth, maxHeight, fontScale > 1.3f,
                                    sideLayout, short) { onButton(b) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeTile(
    button: HomeButton,
    state: SessionState,
    lang: String,
    code: String?,
    modifier: Modifier,
    row: Boolean,
    c: HomeColors,
    maxWidth: Dp,
    maxHeight: Dp,
    largeFont: Boolean = false,
    sidePanel: Boolean = false,
    compact: Boolean = false,
    onClick: () -> Unit
) {
    // The count is only looked up for ERRORS; other buttons pass 0.
    val n = if (button == HomeButton.ERRORS) HomeRules.errorCount(state) else 0
    val hintText = when {
        // With n = 3, a read code C is shown as "C +2"; with n = 1 it is just C.
        button == HomeButton.ERRORS && n > 0 && code != null ->
            // The read code followed by the remaining count.
            if (n > 1) "$code +${n - 1}" else code
        // The "none" text needs a finished read (dtcReadAt set); before any read the button's
        // usual hint is shown.
        button == HomeButton.ERRORS && state.dtcReadAt != null && n == 0 ->
            L.t(lang, "home_errors_none")
        else -> L.t(lang, button.hintKey)
    }
    // Uses the smaller side, so rotating the device never changes this; it also picks the 1.4f
    // scale passed to BigButton.
    val wide = minOf(maxWidth, maxHeight) >= 560.dp
    // No hint with a large font; in the grid not on short screens, beside the
    // panel MORE keeps it only on wide screens. VOICE always shows its hint.
    val showHint = !largeFont && (!sidePanel && !compact || sidePanel && (wide || button != HomeButton.MORE))
    BigButton(button, L.t(lang, button.key),
        if (showHint) hintText else if (button == HomeButton.VOICE) hintText else null, n, c,
        modifier, row, if (wide) 1.4f else 1f, onClick)
}
