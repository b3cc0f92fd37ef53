package com.weldera.chibicar.elm

data class ElmReply(
    val command: String,
    val raw: String,
    val lines: List<String>,
    val status: ElmStatus,
) {
    val ok: Boolean get() = status == ElmStatus.OK

    /** A compact one-line view of the reply. */
    val text: String get() = lines.joinToString(" ")

    /**
     * Reassembles the reply lines into [EcuMessage]s via [ElmParser.assemble];
     * empty unless the status is OK.
     */
    fun messages(): List<EcuMessage> =
        if (status == ElmStatus.OK) ElmParser.assemble(lines) else emptyList()

    companion object {
        // Failure replies have no lines, so text is empty and messages() returns nothing whatever
        // the status.
        fun failure(command: String, status: ElmStatus, raw: String = "") =
            ElmReply(command, raw, emptyList(), status)
    }
}
