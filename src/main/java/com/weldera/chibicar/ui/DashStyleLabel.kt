/*
 * Returns row-scoped composable content that shows the text L.t gives for lang and key
 * "dash_style".
 */
package com.weldera.chibicar.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun DashStyleLabel(lang: String): @Composable RowScope.() -> Unit = {
    Text(L.t(lang, "dash_style"))
}
