package com.weldera.chibicar.ui

import android.Manifest
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/** Runtime permissions a Bluetooth search needs: scan and connect from Android 12, location before. */
fun btPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/** A titled card grouping one part of a screen. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/** A small pill label. */
@Composable
fun Badge(
    text: String,
    bg: Color = MaterialTheme.colorScheme.secondaryContainer,
    fg: Color = MaterialTheme.colorScheme.onSecondaryContainer,
    size: TextUnit = 12.sp,
) {
    Text(text, color = fg, fontSize = size, fontWeight = FontWeight.Bold, maxLines = 1,
        modifier = Modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp))
}

/** An amber note line. */
@Composable
fun Warning(text: String) {
    Text(text, color = C.Warn, fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().background(C.AmberBg, RoundedCornerShape(10.dp)).padding(10.dp))
}

/** Dark system-bar icons on a [light] screen, light icons otherwise. */
@Composable
fun LightBars(light: Boolean) {
    val view = LocalView.current
    DisposableEffect(light) {
        view.context.activity()?.window?.let {
            WindowCompat.getInsetsController(it, view).apply {
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }
        LightBarsDisposable()
    }
}
