package com.weldera.chibicar.warn

import com.weldera.chibicar.dash.Sig

/**
 * Data class, so warnings with equal fields compare equal and hash alike.
 */
data class Warning(
    val sig: Sig?,            // which signal, if any
    val level: WarnLevel,
    val kind: WarnKind,
    val textKey: String,      // text lookup key
    val value: Double? = null  // current value, if any
)
