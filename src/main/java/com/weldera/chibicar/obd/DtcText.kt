/*
 * Holds three strings, en, ru and uk, compared by value.
 */
package com.weldera.chibicar.obd

data class DtcText(
    val en: String,
    val ru: String,
    val uk: String
)
