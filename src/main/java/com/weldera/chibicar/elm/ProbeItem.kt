/*
 * Pairs a command with its status and reply; ok means OK.
 */
package com.weldera.chibicar.elm

data class ProbeItem(
    val command: String,
    val status: ElmStatus,
    val reply: String,
) { val ok get() = status == ElmStatus.OK }
