/*
 * Builds the app's home and menu screens in Compose: the status header, the home screen with its
 * panel and large buttons, a rotating banner, a connect panel, the More list and a full-screen
 * dash-style picker. Layout choices come from the available size and font scale: HomeScreen reads
 * its box constraints and passes width, height and flags down to every HomeTile, which sets the
 * hint and text scale for BigButton. FitText is the shared label primitive; it shrinks each single
 * line until it fits its given width. Every icon is drawn by menuIcon on a 24-unit grid from a few
 * path, circle, rectangle and arc helpers, keyed by a button or item name string.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.weldera.chibicar.dash.DashStyle
import com.weldera.chibicar.net.LocalSlot
import com.weldera.chibicar.plugin.FeatureState
import com.weldera.chibicar.profile.Drive
import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState
import com.weldera.chibicar.turo.TuroPhotos
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast

// Single-line text style: given size and weight, no letter spacing, line height 1.2× the size.
private fun lineStyle(base: TextStyle, size: TextUnit, w: FontWeight) = base.copy(
    fontSize = size,
    lineHeight = size * 1.20f,
    fontWeight = w,
    letterSpacing = 0.sp,
)

/**
 * Shows [text] on a single line, shrinking its size from [max] until it fits the available
 * width. The smallest size allowed is 7sp, reduced further when the system font scale is above 1.
 */
@Composable
internal fun FitText(text: String, max: TextUnit, color: Color,
                     modifier: Modifier = Modifier, weight: FontWeight = FontWeight.Normal,
                     align: TextAlign = TextAlign.Center) {
    // The measurer is remembered across recompositions, so each size probe reuses it. The widths
    // it reports are in pixels, the same unit as constraints.maxWidth below.
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    val density = LocalDensity.current
    // BoxWithConstraints exposes the incoming width limit, so the fit depends on the space the
    // parent grants rather than on the text's own natural size.
    BoxWithConstraints(modifier) {
        // The line is fitted to the full width the box is given.
        val panelW = constraints.maxWidth.toFloat()
        // FitRule picks the size from the measured single-line width at each candidate size.
        val sp = remember(text, panelW, max, weight, base, density) {
            // The floor is divided by the font scale so that on screen it stays near 7sp at scale
            // 1. At fontScale 1.4 the floor is 7 / 1.4 = 5sp, which renders about as large as 7sp
            // would. Below 1, for example at 0.85, coerceAtLeast(1f) keeps the floor at 7sp.
            FitRule.size(
                max = max.value,
                min = 7f / density.fontScale.coerceAtLeast(1f),
                available = panelW,
            ) { s ->
                measurer.measure(text, style = lineStyle(base, s.sp, weight), softWrap = false, maxLines = 1)
                    .size.width.toFloat()
            }
        }
        // The drawn Text uses the same lineStyle, softWrap and maxLines as the measurement, so the
        // chosen size fits the width that was measured. fillMaxWidth lets textAlign place the line
        // across the whole panel.
        Text(text, Modifier.fillMaxWidth(), textAlign = align,
            style = lineStyle(base, sp.sp, weight), color = color, softWrap = false, maxLines = 1)
    }
}

// Header row: connection dot, title and status line, state of health, demo badge and voltage.
@Composable
fun HomeHeader(
    st: SessionState, s: AppSettings, title: String, c: HomeColors,
    status: String, soh: Soh.Value?
) {
    // lang selects the strings passed to L.t throughout the header. Online means both connected
    // and not asleep; a connected but sleeping car counts as not online.
    val lang = s.lang
    val online = st.conn == ConnState.CONNECTED && !st.carAsleep
    // The first value colours the dot and the second the row background. IDLE uses the theme's dim
    // and tile colours. FAILED uses the red pair. Any other state uses the online pair when awake
    // and connected, or the amber pair otherwise, which covers both connecting and asleep.
    val (dot, rowBg) = when (st.conn) {
        ConnState.IDLE -> c.dim to c.tile
        ConnState.FAILED -> C.Red to Color(0xFF3A1416)
        else -> if (online) Color(0xFF3FD46B) to Color(0xFF142E20)
        else C.Amber to Color(0xFF33290F)
    }
    // The key is chosen in order: online first, then connected-but-asleep. Every other state gets
    // a null key, so the caller's status text is shown.
    val statusKey = when {
        online -> "home_link_ok"
        st.conn == ConnState.CONNECTED -> "home_asleep"
        else -> null
    }
    // Falls back to the given status when there is no key or no translation.
    val statusText = statusKey?.let { L.t(lang, it) } ?: status
    Row(
        modifier = Modifier.fillMaxWidth().background(rowBg).padding(horizontal = 12.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 10dp circle in the state colour, drawn before the text so it stays visible
        // however the title shrinks.
        Box(Modifier.size(10.dp).background(dot, CircleShape))
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column only the width left after the dot, the spacers and the
        // trailing items. Both FitText lines shrink to that remainder instead of pushing the
        // voltage off the row.
        Column(Modifier.weight(1f)) {
            FitText(title, 15.sp, color = c.fg, weight = FontWeight.SemiBold, align = TextAlign.Start)
            FitText(statusText, 11.sp, color = if (online) Color(0xFF86C79B) else c.dim, align = TextAlign.Start)
        }
        Spacer(Modifier.width(8.dp))
        // Shown only when a state-of-health value exists. Its percent is passed to L.t as "v" with
        // no decimals, and two trailing spaces keep it apart from the badge or voltage that may
        // follow.
        soh?.let {
            Text(
                L.t(lang, "soh_short", "v" to Units.fmt(it.percent, 0)) + "  ",
                color = c.fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1,
            )
        }
        // The demo badge sits between the health value and the voltage and appears only while the
        // session is in demo mode.
        if (st.demo) {
            Badge(L.t(lang, "demo_badge"), C.Amber, Color.Black)
        }
        // The voltage is formatted with one decimal and drawn bold at the row's end. If Units.fmt
        // returns "12.6", any lang other than "en" shows "12,6".
        st.voltage?.let {
            // Languages other than English show a decimal comma.
            val v = Units.fmt(it, 1).let { s -> if (lang != "en") s.replace('.', ',') else s }
            Text("  $v ${L.t(lang, "u_v")}", color = c.fg,
                fontSize = 15.sp, fontWeight = FontWeight.Bold,
                softWrap = false, maxLines = 1)
        }
    }
}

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
    banner: @Composable () -> Unit = {},
    panel: @Composable () -> Unit
) {
    val lang = s.lang
    // remember(dark) rebuilds HomeColors only when the theme flag changes, not on every
    // recomposition.
    val c = remember(dark) { HomeColors(dark) }
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
    ) {
        // Width and height are passed to HomeRules.sideButtons as whole dp values, so fractional
        // dp are dropped before the layout decision.
        val width = maxWidth.value.toInt()
        val height = maxHeight.value.toInt()
        val sideLayout = HomeRules.sideButtons(width, height)
        // A height under 600dp counts as short. Short screens get fixed 72dp grid rows, hide the
        // home hint, and pass compact to the tiles, which drops grid hints.
        val short = maxHeight < 600.dp
        // Grid row height follows the screen height within a touch-target
        // range; a large font scale and short screens use fixed heights.
        val gridRowHeight: Dp = when {
            // The large-font check comes first, so at fontScale 1.5 rows are 110dp even on a short
            // screen. Otherwise 800dp of height gives 800 × 0.115 = 92dp, while 1200dp gives
            // 138dp, clamped to 120dp.
            fontScale > 1.3f -> 110.dp
            short -> 72.dp
            else -> (maxHeight * 0.115f).coerceIn(78.dp, 120.dp)
        }
        Column(Modifier.fillMaxSize()) {

            // ----- header ------------------------------------------------
            HomeHeader(st, s, title, c, status, soh)

            // The problem bar yields to a notice: when both exist, only the notice bar is shown.
            // Tapping the whole row, including the trailing "more" text, calls onProblem.
            if (problem != null && notice == null) {
                Row(Modifier.fillMaxWidth().background(Color(0xFF3B2A08))
                    .clickable(role = Role.Button, onClick = onProblem)
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(problem, color = Color(0xFFFFD58A),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        lineHeight = 18.sp, modifier = Modifier.weight(1f))
                    Text(L.t(lang, "wz_more"),
                        color = Color(0xFFFFD58A), fontSize = 13.sp,
                        softWrap = false, maxLines = 1)
                }
            }
            // Notice bar; tapping it calls onNotice.
            if (notice != null) NoticeBar(notice, c, onNotice)
            // The banner slot follows the bars and precedes the body, so any height it takes comes
            // out of the weighted panel area below.
            banner()

            // ----- body: panel plus buttons -----------------------------
            if (sideLayout) {
                // In the side layout the panel gets the row's leftover width and the full body
                // height, while the button column has a bounded width.
                Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { panel() }
                    // The column width is 19% of the screen width, clamped to 140–240dp. For
                    // example, 1000dp gives 190dp, 600dp gives 114dp (raised to 140dp), and 1400dp
                    // gives 266dp (capped at 240dp). The label reaches the outer
                    // BoxWithConstraints, because inside Row the nearest scope has no maxWidth.
                    Column(
                        modifier = Modifier
                            .width((this@BoxWithConstraints.maxWidth * 0.19f).coerceIn(140.dp, 240.dp))
                            .fillMaxHeight()
                            .padding(6.dp),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // Each button gets weight(1f), so all entries share the column height
                        // equally and use the horizontal tile layout (row = true). The home hint
                        // is not shown in this layout.
                        HomeButton.entries.forEach { b ->
                            HomeTile(b, st, lang, code, Modifier.fillMaxWidth().weight(1f),
                                row = true, c, this@BoxWithConstraints.maxWidth, this@BoxWithConstraints.maxHeight, fontScale > 1.3f,
                                sideLayout, short) { onButton(b) }
                        }
                    }
                }
            } else {
                // In the grid layout the panel takes whatever height the header, the bars, the
                // hint and the fixed-height button rows leave over.
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) { panel() }
                // The hint appears only when the caller asks for it and the screen is not short.
                // Tapping it calls onStyle, and its accessibility label comes from the "set_style"
                // string.
                if (showHint && !short) {
                    val hint = L.t(lang, "home_hint")
                    FitText(hint, 12.sp, c.dim, Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .clickable(role = Role.Button, onClick = onStyle)
                        .semantics { contentDescription = L.t(lang, "set_style") })
                }
                // The grid is a column of rows, each built from one HomeButton.ROWS entry. Tiles
                // use the vertical layout (row = false).
                Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each inner list becomes one Row. Every tile takes weight(1f), so tiles in a
                    // row share its width equally, and all tiles share gridRowHeight.
                    HomeButton.ROWS.forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The screen size, large-font flag, side-layout flag and short flag
                            // are passed to every tile. HomeTile uses them to decide hints and
                            // text scale.
                            row.forEach { b ->
                                HomeTile(b, st, lang, code, Modifier.weight(1f).height(gridRowHeight), false,
                                    c, this@BoxWithConstraints.maxWidth, this@BoxWithConstraints.maxHeight, fontScale > 1.3f,
                                    sideLayout, short) { onButton(b) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The server's banner: the [slots]' images in turn, each for its rotateMs, a tap opening its url;
 * with no image, the [text] line opening [L.BANNER_URL].
 */
@Composable
fun HomeBanner(slots: List<LocalSlot>, text: String, c: HomeColors, onOpen: (String) -> Unit) {
    // remember(slots) resets the index to 0 whenever a new slot list arrives, so an index left
    // over from a longer list is not reused. getOrNull still yields null for an empty list.
    var i by remember(slots) { mutableIntStateOf(0) }
    val slot = slots.getOrNull(i)
    val wDp = LocalConfiguration.current.screenWidthDp
    // The thumbnail is requested at the screen width in pixels. That width is not part of the
    // bitmap's remember key, which is the slot alone.
    val px = with(LocalDensity.current) { wDp.dp.roundToPx() }
    // If the slot is null or TuroPhotos.thumb returns null, bmp is null and the text bar is shown
    // instead of the image.
    val bmp = remember(slot) { slot?.let { TuroPhotos.thumb(it.file, px)?.asImageBitmap() } }
    // The effect is keyed on i, so after each advance it restarts, waits the new slot's rotateMs,
    // and advances again. With 3 slots the index cycles 0, 1, 2, 0. With one slot or none it never
    // advances.
    LaunchedEffect(slots, i) {
        if (slots.size > 1) { kotlinx.coroutines.delay(slots[i].rotateMs); i = (i + 1) % slots.size }
    }
    // The height is computed in integer dp. For example, with wDp 400 and a 1200×160 image, 400 ×
    // 160 / 1200 = 53dp. A 1200×300 image gives 100dp, capped at 64. A tap opens the current
    // slot's url.
    if (slot != null && bmp != null) Image(bmp, null,
        // A strip in every orientation: the full-width height, at most 64 dp, the image fitted inside.
        Modifier.fillMaxWidth().height(minOf(64, wDp * bmp.height / bmp.width).dp).clickable(role = Role.Image) { onOpen(slot.url) }, contentScale = ContentScale.Fit)
    else NoticeBar(text, c) { onOpen(L.BANNER_URL) }
}

/** A full-width text line on the tile colour; tapping it calls [onClick]. */
@Composable
private fun NoticeBar(text: String, c: HomeColors, onClick: () -> Unit) {
    // Padding comes after clickable and background, so the whole padded area is both coloured and
    // tappable. Long text wraps, since no line limit is set.
    Text(text,
        color = c.fg, fontSize = 14.sp, lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth()
            .background(c.tile)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp))
}

/**
 * Turns a HomeButton and the session into BigButton arguments: an error count, a hint line chosen
 * from the button and the stored code, and a text scale of 1.4 on screens at least 560dp on their
 * short side.
 */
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
    // Only ERRORS carries a count, from HomeRules.errorCount. Every other button has 0, so only
    // ERRORS can switch BigButton to its error colours and badge.
    val n = if (button == HomeButton.ERRORS) HomeRules.errorCount(state) else 0
    // Cases are checked in order. ERRORS with a count and a code shows the code, so a code "c"
    // with n = 3 shows "c +2". ERRORS after a completed read (dtcReadAt set) with no errors shows
    // the "none" string. Anything else, including ERRORS with a count but no code, shows the
    // button's hintKey text.
    val hintText = when {
        button == HomeButton.ERRORS && n > 0 && code != null ->
            // The read code followed by the remaining count.
            if (n > 1) "$code +${n - 1}" else code
        button == HomeButton.ERRORS && state.dtcReadAt != null && n == 0 ->
            L.t(lang, "home_errors_none")
        else -> L.t(lang, button.hintKey)
    }
    // Wide is decided by the smaller of the two dimensions. For example, 800×1280dp is wide
    // because 800 ≥ 560, while 1280×500dp is not.
    val wide = minOf(maxWidth, maxHeight) >= 560.dp
    // No hint with a large font; in the grid not on short screens, beside the
    // panel MORE keeps it only on wide screens. VOICE always shows its hint.
    val showHint = !largeFont && (!sidePanel && !compact || sidePanel && (wide || button != HomeButton.MORE))
    // Second argument: the label from button.key. Third argument: the hint when showHint allows
    // it, else the hint anyway for VOICE, else null. Last arguments: the scale factor k multiplies
    // icon and text sizes inside BigButton.
    BigButton(button, L.t(lang, button.key),
        if (showHint) hintText else if (button == HomeButton.VOICE) hintText else null, n, c,
        modifier, row, if (wide) 1.4f else 1f, onClick)
}

// Draws a large tappable tile with an icon, a label, an optional hint and a badge.
// The tile turns to the error colours when count is above zero.
@Composable
private fun BigButton(
    b: HomeButton,
    label: String,
    hint: String?,
    count: Int,
    c: HomeColors,
    modifier: Modifier,
    row: Boolean,
    k: Float,
    onClick: () -> Unit,
) {
    // Any positive count switches the background, border, text and icon tint to the error colours.
    // The badge text comes from HomeRules.badgeText, and a null result draws no badge.
    val err = count > 0
    val fg = if (err) c.errFg else c.fg
    val badge = HomeRules.badgeText(count)
    val tint = if (err) c.errFg else c.accent
    // Surface with onClick makes the whole tile the tap target. The semantics modifier marks the
    // tile as a button for accessibility services.
    Surface(
        onClick = onClick,
        modifier = modifier.semantics { role = Role.Button },
        shape = RoundedCornerShape(16.dp),
        color = if (err) c.err else c.tile,
        border = BorderStroke(1.dp, if (err) c.errLine else c.line),
    ) {
        // Row mode places icon, text and badge left to right, as in the side column. Otherwise the
        // tile stacks the icon (with its badge) above a centred label and hint, as in the grid.
        if (row) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon size scales with k, so a wide screen gives 22 × 1.4 = 30.8dp.
                MenuIcon(b.name, tint, Modifier.size(22.dp * k))
                // The text column takes the width between the icon and the badge. Its FitText
                // lines therefore shrink to fit beside the badge.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 8.dp, end = 4.dp),
                ) {
                    // On a wide screen the label starts from 16 × 1.4 = 22.4sp before FitText
                    // shrinks it.
                    FitText(label, (16 * k).sp, fg, weight = FontWeight.Bold, align = TextAlign.Start)
                    if (hint != null) {
                        FitText(hint, (11 * k).sp, if (err) c.errFg else c.dim, align = TextAlign.Start)
                    }
                }
                // The badge sits at the row's end; bigButtonMark draws nothing when the badge is
                // null.
                bigButtonMark(badge, c)
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon and badge share one centred row, so the badge appears beside the icon
                // rather than over the label.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MenuIcon(b.name, tint, Modifier.size(24.dp * k))
                    if (badge != null) {
                        Spacer(Modifier.width(8.dp))
                        bigButtonMark(badge, c)
                    }
                }
                // FitText keeps its default centre alignment here, which matches the column's
                // horizontal centring.
                FitText(label, (17 * k).sp, fg, Modifier.padding(top = 2.dp), FontWeight.Bold)
                if (hint != null) {
                    // The hint uses the error foreground on an error tile, so it stays readable
                    // against the error background.
                    FitText(hint, (11 * k).sp, if (err) c.errFg else c.dim)
                }
            }
        }
    }
}

/**
 * Draws the count pill in the badge colour, or nothing when badge is null. Callers can therefore
 * pass badgeText's result without checking it.
 */
@Composable
private fun bigButtonMark(badge: String?, colors: HomeColors) {
    if (badge != null) {
        // RoundedCornerShape(50) means 50 percent corners, so the surface is a capsule whose ends
        // are half circles at any text width.
        Surface(shape = RoundedCornerShape(50), color = colors.badge) {
            Text(
                badge,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
            )
        }
    }
}

// ----- Connect ----------------------------------------------------------

@Composable
fun ConnectPanel(
    st: SessionState,
    lang: String,
    dark: Boolean,
    status: String,
    onWhy: () -> Unit,
    onConnect: () -> Unit,
) {
    // The colours are built here from the dark flag, since the panel receives no HomeColors from
    // its caller.
    val colors = remember(dark) { HomeColors(dark) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The connect button spans the panel width with at least 84dp of height, and the whole
        // surface calls onConnect.
        Surface(
            onClick = onConnect,
            modifier = Modifier.fillMaxWidth().semantics { role = Role.Button },
            shape = RoundedCornerShape(20.dp),
            color = colors.accent,
        ) {
            Row(
                Modifier.heightIn(min = 84.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is drawn in white to match the label on the accent background.
                MenuIcon("CONNECT", Color.White, Modifier.size(34.dp))
                FitText(
                    L.t(lang, "home_connect"),
                    22.sp,
                    Color.White,
                    Modifier.weight(1f).padding(start = 12.dp),
                    FontWeight.Bold,
                )
            }
        }
        // Only a FAILED connection adds the status text and a second button that calls onWhy. In
        // other states the panel shows only the connect button.
        if (st.conn == ConnState.FAILED) {
            Text(status, color = colors.errFg, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp))
            // The helper button uses the tile colours with a border, so it reads as secondary to
            // the accent connect button.
            Surface(
                onClick = onWhy,
                modifier = Modifier.padding(top = 10.dp).semantics { role = Role.Button },
                shape = RoundedCornerShape(14.dp),
                color = colors.tile,
                border = BorderStroke(1.dp, colors.line),
            ) {
                Text(
                    L.t(lang, "wz_title"),
                    color = colors.fg,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                )
            }
        }
    }
}

// A header bar with a back control, a title and an optional subtitle.
@Composable
fun BackHeader(
    title: String,
    subtitle: String?,
    background: Color,
    contentColor: Color,
    subtitleColor: Color,
    back: String,
    onBack: () -> Unit,
) {
    // The row has no start padding because the 56dp back box provides the left margin. heightIn
    // keeps at least 56dp when a subtitle is present.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(background)
            .heightIn(min = 56.dp)
            .padding(end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 56dp square is the tap target for onBack. Its content description carries the back
        // label, since the chevron is drawn rather than written.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = back },
            contentAlignment = Alignment.Center,
        ) {
            // Left-pointing chevron
            Canvas(modifier = Modifier.size(20.dp)) {
                // The points are fractions of the 20dp canvas: (13, 2.4), then (5.6, 10), then
                // (13, 17.6) dp, forming a chevron that points left.
                val arrow = Path().apply {
                    moveTo(size.width * 0.65f, size.height * 0.12f)
                    lineTo(size.width * 0.28f, size.height / 2f)
                    lineTo(size.width * 0.65f, size.height * 0.88f)
                }
                // The stroke width is converted from 2.6dp to pixels inside the draw scope. Round
                // caps and joins soften the tip and both ends.
                drawPath(
                    arrow,
                    color = contentColor,
                    style = Stroke(width = 2.6f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
        }
        // The title column takes the rest of the width, and both lines shrink through FitText
        // instead of wrapping.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            FitText(title, 20.sp, contentColor, weight = FontWeight.Bold, align = TextAlign.Start)
            if (subtitle != null) {
                FitText(subtitle, 12.sp, subtitleColor, align = TextAlign.Start)
            }
        }
    }
}

// The More screen: a back header above a lazy list of menu rows.
@Composable
fun MoreScreen(
    vm: AppViewModel,
    st: SessionState,
    s: AppSettings,
    fs: FeatureState,
    dark: Boolean,
    onBack: () -> Unit,
    onTuro: () -> Unit,
    onItem: (MoreItem) -> Unit
) {
    // lang selects every string on this screen.
    val lang = s.lang
    // The colours are built from the dark flag and rebuilt only when it changes.
    val colors = remember(dark) { HomeColors(dark) }

    // One shape object is shared by every row, including the TURO row.
    val rowShape = RoundedCornerShape(14.dp)

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        // The header uses the tile background with the foreground and dim colours, matching the
        // rows below.
        BackHeader(
            L.t(lang, "home_more"), L.t(lang, "more_sub"),
            colors.tile, colors.fg, colors.dim,
            L.t(lang, "back"), onBack
        )

        // The Turo entry goes right before SETTINGS; items from SETTINGS on follow it.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // MoreItem.visible is given fs.on as its test, so rows follow the feature state.
            val visible = MoreItem.visible { item -> fs.on(item) }
            // For example, visible [A, B, SETTINGS, C] splits into [A, B] and [SETTINGS, C]. If
            // SETTINGS is not visible, takeWhile keeps the whole list, the second part is empty,
            // and the TURO row comes last.
            val beforeSettings = visible.takeWhile { it != MoreItem.SETTINGS }
            val fromSettings = visible.drop(beforeSettings.size)

            // Keys are the item names, and the fixed row uses "TURO". LazyColumn requires all keys
            // to be unique, so no visible item may be named TURO.
            items(beforeSettings.size, key = { beforeSettings[it].name }) { i ->
                MoreRow(st, vm, rowShape, colors, onItem, lang, beforeSettings[i])
            }
            item(key = "TURO") { TuroRow(rowShape, colors, onTuro, lang) }
            items(fromSettings.size, key = { fromSettings[it].name }) { i ->
                MoreRow(st, vm, rowShape, colors, onItem, lang, fromSettings[i])
            }
        }
    }
}

// One More row: the item's icon, name and hint. POLLING shows why it is off without live data.
@Composable
private fun MoreRow(st: SessionState, vm: AppViewModel, shape: RoundedCornerShape, colors: HomeColors,
                    onItem: (MoreItem) -> Unit, lang: String, item: MoreItem) {
    // Only POLLING changes its hint: "more_polling_off" when the session is not connected or
    // vm.profile.livePids is empty. Every other item uses its own hintKey.
    val hint = if (item == MoreItem.POLLING &&
        (st.conn != ConnState.CONNECTED || vm.profile.livePids.isEmpty())) "more_polling_off" else item.hintKey
    MenuRow(item.name, L.t(lang, item.key), L.t(lang, hint), shape, colors) { onItem(item) }
}

// The rentals row of the More list.
@Composable
private fun TuroRow(shape: RoundedCornerShape, colors: HomeColors, onTuro: () -> Unit, lang: String) =
    MenuRow("TURO", L.t(lang, "turo_menu"), L.t(lang, "turo_menu_hint"), shape, colors, onTuro)

/**
 * The shared row for More items and TURO: an accent icon of the given name, a title, and a dim
 * hint below it. The whole surface calls onClick.
 */
@Composable
private fun MenuRow(icon: String, title: String, hint: String, shape: RoundedCornerShape, colors: HomeColors,
                    onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().semantics { role = Role.Button },
        shape = shape, color = colors.tile, border = BorderStroke(1.dp, colors.line)) {
        // heightIn sets only a 64dp minimum, so a hint that wraps makes the row taller.
        Row(Modifier.heightIn(min = 64.dp).padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            MenuIcon(icon, colors.accent, Modifier.size(26.dp))
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(title, color = colors.fg, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Text(hint, color = colors.dim, fontSize = 13.sp)
            }
        }
    }
}

/** Full-screen dash-style picker; lists only the styles [fs] allows. */
@Composable
fun StylePicker(vm: AppViewModel, s: AppSettings, fs: FeatureState, dark: Boolean, onClose: () -> Unit) {
    // lang selects the header strings.
    val lang = s.lang
    val colors = remember(dark) { HomeColors(dark) }
    val cfg = LocalConfiguration.current
    // The column count comes from StylePreviews.columns using the screen size in dp.
    val cols = StylePreviews.columns(cfg.screenWidthDp, cfg.screenHeightDp)
    // The current style is passed through DashStyle.effective with fs.style as its test, which
    // decides which cell gets the selected mark.
    val cur = DashStyle.effective(s.style) { fs.style(it) }
    // Whether the profile is electric selects the preview asset variant for every cell.
    val isEv = vm.profile.drive == Drive.EV
    val shape = RoundedCornerShape(14.dp)

    // This picker covers the whole screen, so back dismisses it via onClose.
    BackHandler(onBack = onClose)
    Column(
        Modifier.fillMaxSize().background(colors.bg).windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        BackHeader(
            title = L.t(lang, "set_style"), subtitle = L.t(lang, "pick_hint"),
            background = colors.tile, contentColor = colors.fg, subtitleColor = colors.dim, back = L.t(lang, "back"), onBack = onClose,
        )
        // Two rows that fill all remaining height, each at least 96dp tall.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The 22dp is the grid's 8dp top and bottom padding plus the 6dp gap between two rows.
            // For example, 600dp of height gives (600 − 22) / 2 = 289dp rows, while 200dp gives
            // 89dp, raised to 96dp.
            val rowH = ((maxHeight - 22.dp) / 2).coerceAtLeast(96.dp)
            LazyVerticalGrid(GridCells.Fixed(cols), Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the styles the feature state allows.
                val styles = DashStyle.entries.filter { fs.style(it) }
                // Keys are style names, and all cells share one content type. StylePickerItem is
                // called with the styles, current style, sizes and callbacks, then invoked with
                // this item scope and the index.
                items(count = styles.size, key = { styles[it].name }, contentType = { null }) { i ->
                    StylePickerItem(
                        styles, cur, lang, colors, cols, rowH, vm, onClose, shape, isEv,
                    )(this, i)
                }
            }
        }
    }
}

/** Loads a style preview asset; tolerant of a missing PNG (draws nothing). */
@Composable
private fun Preview(style: DashStyle, ev: Boolean, modifier: Modifier) {
    // The context supplies the asset manager used to open the preview file.
    val ctx = LocalContext.current
    // Keyed on style and ev, so the asset is decoded again only when one of them changes, not on
    // every recomposition.
    val bmp = remember(style, ev) {
        // runCatching turns a missing asset into null, and so does a stream that BitmapFactory
        // cannot decode. use closes the stream in both cases.
        runCatching {
            ctx.assets.open(StylePreviews.pickerAsset(style, ev))
                .use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }
    // The box keeps its size from the modifier whether or not the bitmap loaded, so the cell
    // layout does not change when the preview is absent.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (bmp != null) Image(
            bmp, null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/** The body of a style picker cell: the preview, the style name and, on the current style, the "selected" mark. */
@Composable
internal fun StylePickerContent(cols: Int, s: DashStyle, ev: Boolean, label: String, c: HomeColors,
                                selected: Boolean, lang: String) {
    // The preview comes first, with the label row below it. The selected mark is shown only on the
    // current style.
    Column(Modifier.padding(8.dp)) {
        // Three columns give the cell a fixed height, so the preview takes what the label leaves.
        Preview(s, ev, Modifier.fillMaxWidth()
            .then(if (cols == 3) Modifier.weight(1f) else Modifier.aspectRatio(StylePreviews.PREVIEW_ASPECT)))
        // The label takes the row's width ahead of the mark, so the mark stays at the right edge.
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = c.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (selected) Text(L.t(lang, "pick_now"), color = c.accent, fontSize = 13.sp)
        }
    }
}

/** A small line icon for [name], drawn on a Canvas in [color]. */
@Composable
fun MenuIcon(name: String, color: Color, modifier: Modifier) {
    // Canvas takes its size from the modifier, and menuIcon scales the drawing to that width.
    Canvas(modifier = modifier) { menuIcon(this, name, color) }
}

// Draws the named menu icon on a 24x24 grid scaled to the scope's width; unknown names draw nothing.
private fun menuIcon(scope: DrawScope, name: String, color: Color) {
    // One unit is 1/24 of the width, and the height is ignored; every caller passes a square size.
    // A 22dp icon at k = 1.4 is 30.8dp, which at density 2 gives 61.6px and a unit of about
    // 2.57px.
    val unit = scope.size.width / 24f
    // One stroke object, two units wide with round caps and joins, is shared by every outline in
    // the icon.
    val stroke = Stroke(width = 2f * unit, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Names are matched exactly as given. NAVIGATION and MAP share one drawing. Arc angles are in
    // degrees from three o'clock and run clockwise in this y-down space, so STYLE's 180° start
    // with a 180° sweep draws the upper half circle. Each SETTINGS spoke is a two-unit line from
    // radius 8 to radius 10 at 45° steps; i = 0 runs from (20, 12) to (22, 12).
    when (name) {
        "TURO" -> {
            // A ring with a filled centre dot on the left, a horizontal bar to x = 22 that turns
            // down, and a second downward tick at x = 17.5.
            ring(scope, color, unit, stroke, 7f, 12f, 4.5f); dot(scope, color, unit, 7f, 12f, 1.4f)
            line(scope, color, stroke, unit, 11.5f, 12f, 22f, 12f, 22f, 16.5f)
            line(scope, color, stroke, unit, 17.5f, 12f, 17.5f, 15.5f)
        }
        "CONNECT" -> line(scope, color, stroke, unit, 6f, 7f, 18f, 17f, 12f, 22f, 12f, 2f, 18f, 7f, 6f, 17f)
        "VALUES" -> listOf(3f, 14f).forEach { x -> listOf(3f, 14f).forEach { y -> box(scope, color, unit, stroke, x, y, 7f, 7f, 1.5f) } }
        "NAVIGATION", "MAP" -> { arc(scope, color, unit, stroke, 12f, 9f, 7f, 150f, 240f); line(scope, color, stroke, unit, 5.9f, 12.5f, 12f, 22f, 18.1f, 12.5f); dot(scope, color, unit, 12f, 9f, 2.6f) }
        "RADIO" -> { dot(scope, color, unit, 7.5f, 18f, 3.5f); line(scope, color, stroke, unit, 11f, 18f, 11f, 4f, 19f, 8f) }
        "STYLE" -> { arc(scope, color, unit, stroke, 12f, 15f, 9f, 180f, 180f); line(scope, color, stroke, unit, 12f, 15f, 16f, 9f); dot(scope, color, unit, 12f, 15f, 2f) }
        "CAR" -> { line(scope, color, stroke, unit, 5f, 11f, 7f, 5f, 17f, 5f, 19f, 11f); box(scope, color, unit, stroke, 2f, 11f, 20f, 7f); dot(scope, color, unit, 7f, 14.5f, 1.3f); dot(scope, color, unit, 17f, 14.5f, 1.3f); line(scope, color, stroke, unit, 5f, 18f, 5f, 20.5f); line(scope, color, stroke, unit, 19f, 18f, 19f, 20.5f) }
        "SETTINGS" -> { ring(scope, color, unit, stroke, 12f, 12f, 4.5f); for (i in 0 until 8) { val a = i * PI / 4; val cosA = cos(a).toFloat(); val sinA = sin(a).toFloat(); scope.drawLine(color, Offset((cosA * 8f + 12f) * unit, (8f * sinA + 12f) * unit), Offset((cosA * 10f + 12f) * unit, (12f + sinA * 10f) * unit), strokeWidth = 2f * unit, cap = StrokeCap.Round) } }
        "MAINT" -> { line(scope, color, stroke, unit, 4f, 20f, 13.5f, 10.5f); arc(scope, color, unit, stroke, 16.5f, 7.5f, 4.5f, 10f, 260f) }
        "HUD" -> { box(scope, color, unit, stroke, 2f, 4f, 20f, 13f); line(scope, color, stroke, unit, 8f, 21f, 16f, 21f) }
        "VOICE" -> { box(scope, color, unit, stroke, 9f, 2f, 6f, 11f, 3f); arc(scope, color, unit, stroke, 12f, 11f, 7f, 0f, 180f); line(scope, color, stroke, unit, 12f, 18f, 12f, 22f); line(scope, color, stroke, unit, 8f, 22f, 16f, 22f) }
        "ERRORS" -> { line(scope, color, stroke, unit, 12f, 3f, 22f, 21f, 2f, 21f, closed = true); line(scope, color, stroke, unit, 12f, 10f, 12f, 14f); dot(scope, color, unit, 12f, 17.6f, 1.2f) }
        "POLLING" -> line(scope, color, stroke, unit, 2f, 13f, 7f, 13f, 10f, 5f, 14f, 20f, 17f, 13f, 22f, 13f)
        "LOG" -> { box(scope, color, unit, stroke, 4f, 2f, 16f, 20f); listOf(8f, 12f, 16f).forEach { y -> line(scope, color, stroke, unit, 8f, y, 16f, y) } }
        "MORE" -> listOf(5f, 12f, 19f).forEach { x -> dot(scope, color, unit, x, 12f, 2.4f) }
        else -> {}
    }
}

/**
 * points is read as x, y pairs in grid units. It must hold an even count of at least two, since
 * the loop reads points[index + 1]. closed follows the vararg, so callers must pass it by name, as
 * ERRORS does.
 */
private fun line(scope: DrawScope, color: Color, stroke: Stroke, unit: Float, vararg points: Float, closed: Boolean = false) {
    // The first pair starts the path with moveTo, and each later pair adds a straight segment.
    val path = Path().apply {
        moveTo(points[0] * unit, points[1] * unit)
        var index = 2
        // The loop steps two at a time, so for six values it draws segments to the second and
        // third points.
        while (index < points.size) {
            lineTo(points[index] * unit, points[index + 1] * unit)
            index += 2
        }
        // close() adds the segment back to the first point. The ERRORS triangle uses it so all
        // three corners get round joins.
        if (closed) close()
    }
    scope.drawPath(path, color, style = stroke)
}

/**
 * The circle is outlined with the stroke and centred at (x, y), with radius in grid units.
 */
private fun ring(scope: DrawScope, color: Color, unit: Float, stroke: Stroke, x: Float, y: Float, radius: Float) {
    scope.drawCircle(color, radius * unit, Offset(x * unit, y * unit), style = stroke)
}

/**
 * The circle is filled, because no style is given. Its centre and radius are in grid units.
 */
private fun dot(scope: DrawScope, color: Color, unit: Float, x: Float, y: Float, radius: Float) {
    scope.drawCircle(color, radius * unit, Offset(x * unit, y * unit))
}

/**
 * x and y are the top-left corner, not the centre. The corner radius defaults to 2 units; VOICE
 * passes 3 for its rounder body.
 */
private fun box(scope: DrawScope, color: Color, unit: Float, stroke: Stroke, x: Float, y: Float, width: Float, height: Float, radius: Float = 2f) {
    scope.drawRoundRect(color, Offset(x * unit, y * unit), Size(width * unit, height * unit), CornerRadius(radius * unit), style = stroke)
}

/**
 * x and y are the centre. The bounding square's corner is found by subtracting the radius, and its
 * side is twice the radius.
 */
private fun arc(scope: DrawScope, color: Color, unit: Float, stroke: Stroke, x: Float, y: Float, radius: Float, start: Float, sweep: Float) {
    // useCenter is false, so only the curve is stroked, with no lines back to the centre.
    scope.drawArc(color, start, sweep, false, Offset((x - radius) * unit, (y - radius) * unit), Size(2f * radius * unit, 2f * radius * unit), style = stroke)
}
