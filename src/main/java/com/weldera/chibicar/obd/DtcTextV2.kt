/*
 * Holds a title, a description, a list of causes and advice, compared by value.
 */
package com.weldera.chibicar.obd

data class DtcTextV2(
    val title: String,
    val description: String,
    val causes: List<String>,
    val whatToDo: String
)
