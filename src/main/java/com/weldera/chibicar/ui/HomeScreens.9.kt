package com.weldera.chibicar.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.weldera.chibicar.dash.DashStyle

/** Loads a style preview asset; tolerant of a missing PNG (draws nothing). */
@Composable
private fun Preview(style: DashStyle, day: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current
    // Keyed on style and day, so the asset is decoded again only when one of them changes, not on
    // every recomposition.
    val bmp = remember(style, day) {
        // A missing asset makes open throw, and undecodable data makes decodeStream return null;
        // both leave bmp null.
        runCatching {
            ctx.assets.open(StylePreviews.pickerAsset(style, day))
                .use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }
    // The Box is laid out by the modifier even with no bitmap, so the preview's space stays
    // reserved.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (bmp != null) Image(
            bmp, null, modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/** A small line icon for [name], drawn on a Canvas in [color]. */
@Composable
fun MenuIcon(name: String, color: Color, modifier: Modifier) {
    Canvas(modifier = modifier) { menuIcon(name, color) }
}
