/*
 * Builds the app's Material3 theme from two parts: a typography where every listed text style uses
 * the bundled Manrope variable font, and a dark or light color scheme picked from the user's
 * ThemeMode. isNight turns the mode into a flag, and ChibiTheme uses that flag to choose the
 * scheme before wrapping content in MaterialTheme. Because isNight may read the system setting, it
 * is composable and must be called during composition.
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.weldera.chibicar.R

// Manrope variable font. Every weight the design uses (300-800) maps to the same bundled
// variable file, with the wght axis driven per weight.
private val manropeFamily = FontFamily(
    listOf(300, 400, 500, 600, 700, 800).map { w ->
        Font(
            resId = R.font.manrope,
            weight = FontWeight(w),
            variationSettings = FontVariation.Settings(FontVariation.weight(w))
        )
    }
)
/**
 * Only the font family is replaced, so each style keeps its default size, weight and spacing, and
 * that weight then picks one of the Manrope entries above.
 */
private fun m(s: TextStyle) = s.copy(fontFamily = manropeFamily)
/**
 * Covers the fifteen styles listed; a style left out here would keep the default font.
 */
private val manropeTypography = Typography().let { d ->
    d.copy(
        displayLarge = m(d.displayLarge), displayMedium = m(d.displayMedium), displaySmall = m(d.displaySmall),
        headlineLarge = m(d.headlineLarge), headlineMedium = m(d.headlineMedium), headlineSmall = m(d.headlineSmall),
        titleLarge = m(d.titleLarge), titleMedium = m(d.titleMedium), titleSmall = m(d.titleSmall),
        bodyLarge = m(d.bodyLarge), bodyMedium = m(d.bodyMedium), bodySmall = m(d.bodySmall),
        labelLarge = m(d.labelLarge), labelMedium = m(d.labelMedium), labelSmall = m(d.labelSmall))
}

/** Resolve a [ThemeMode] to a concrete day/night flag; AUTO follows the system. */
@Composable
fun isNight(mode: ThemeMode): Boolean = when (mode) {
    // AUTO reads the system's dark setting during composition, so a system change recomposes with
    // the new value, while DAY and NIGHT ignore it.
    ThemeMode.AUTO -> isSystemInDarkTheme(); ThemeMode.DAY -> false; ThemeMode.NIGHT -> true }

/** Material3 theme driven by the user's [ThemeMode] (DAY/NIGHT/AUTO). */
@Composable
fun ChibiTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // Only the named roles are set; every other role keeps the Material3 baseline value for dark
    // or light.
    val colorScheme = if (isNight(mode)) darkColorScheme(
        primary = C.Cyan, onPrimary = Color(0xFF0B1B2B),
        secondaryContainer = Color(0xFF24345E), onSecondaryContainer = Color.White,
        background = Color(0xFF10141F), onBackground = Color(0xFFE6EAF2),
        surface = Color(0xFF1A2030), onSurface = Color(0xFFE6EAF2),
        surfaceVariant = Color(0xFF232B3E), onSurfaceVariant = Color(0xFFAAB4C8),
        error = Color(0xFFFF6B6B)
    ) else lightColorScheme(
        primary = C.Blue, onPrimary = Color.White,
        secondaryContainer = Color(0xFFDDEBFF), onSecondaryContainer = Color(0xFF1C1F26),
        background = Color(0xFFF5F7FB), onBackground = Color(0xFF1C1F26),
        surface = Color.White, onSurface = Color(0xFF1C1F26),
        surfaceVariant = Color(0xFFE9EDF5), onSurfaceVariant = Color(0xFF5B6170),
        error = C.Red
    )
    // The typography is built once at file level and shared by both schemes.
    MaterialTheme(colorScheme = colorScheme, typography = manropeTypography, content = content)
}
