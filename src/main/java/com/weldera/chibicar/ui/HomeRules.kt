package com.weldera.chibicar.ui

import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SessionState

/** The home-screen button-state rules — pure functions. */
object HomeRules {

    /** Connect is offered only from a settled state; every connecting/connected state hides it. */
    fun connectButton(c: ConnState): Boolean = c == ConnState.IDLE || c == ConnState.FAILED

    /** Fault count badged on the Errors tile — the DISTINCT trouble-code count. */
    fun errorCount(st: SessionState): Int {
        // Duplicates count once: [P0300, P0300, P0171] gives 2.
        val n = st.dtcs.map { it.code }.distinct().size
        if (n > 0) return n
        // Fall back to the MIL's DTC count when no codes are listed.
        val mil = st.mil ?: return 0
        // A lit MIL badges at least 1 even when it reports 0 codes; an unlit one never goes below
        // 0.
        return if (mil.milOn) maxOf(1, mil.dtcCount) else mil.dtcCount.coerceAtLeast(0)
    }

    /** Badge text: null → no badge; "99+" once > 99. */
    fun badgeText(n: Int): String? = if (n <= 0) null else if (n > 99) "99+" else n.toString()

    /** Side buttons only in a landscape window at least 480dp wide. */
    fun sideButtons(widthDp: Int, heightDp: Int): Boolean =
        widthDp > heightDp && widthDp >= 480
}
