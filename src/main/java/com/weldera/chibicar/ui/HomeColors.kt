package com.weldera.chibicar.ui

import androidx.compose.ui.graphics.Color

/** The home-screen palette; `night` selects the dimmer variant. */
class HomeColors(night: Boolean) {
    /**
     * Each pair is night then day; every night value is darker, accent and badge included. All are
     * opaque (alpha FF).
     */
    val bg = Color(if (night) 0xFF040506 else 0xFF090B0F)         //panel fill
    val tile = Color(if (night) 0xFF0D1016 else 0xFF161A23)       //tile fill
    val line = Color(if (night) 0xFF1C212B else 0xFF2C3444)       //tile border
    val fg = Color(if (night) 0xFFA4A9B4 else 0xFFF2F4F8)         //primary text
    val dim = Color(if (night) 0xFF747B89 else 0xFF98A1B2)        //muted/hint text
    val accent = Color(if (night) 0xFF355FAE else 0xFF4580F5)     //accent
    val err = Color(if (night) 0xFF3A0F11 else 0xFF5C181B)        //error-tile fill
    val errLine = Color(if (night) 0xFF6B1F22 else 0xFFA83236)    //error-tile border
    val errFg = Color(if (night) 0xFFB98280 else 0xFFFFB4AE)      //error-tile text
    val badge = Color(if (night) 0xFF9C2320 else 0xFFE03A36)      //fault-count badge
}
