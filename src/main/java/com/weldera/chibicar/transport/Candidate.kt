package com.weldera.chibicar.transport

/** One discovered device that may be offered as an adapter. */
data class Candidate(
    val address: String,
    val name: String,
    val kinds: Set<TransportKind> = emptySet(), // which transports it answers
    val paired: Boolean = false,
    val isLast: Boolean = false,             // our remembered "last adapter"
) {
    /** Whether the device's name alone marks it as an OBD adapter. Purely a name heuristic. */
    val looksLikeObd: Boolean get() = AdapterNames.looksLikeObd(name)

    /** Whether the picker lists this device: the remembered last adapter, or one whose
     *  name looks like an OBD adapter. */
    val offered: Boolean get() = isLast || looksLikeObd
}
