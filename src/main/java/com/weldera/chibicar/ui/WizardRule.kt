package com.weldera.chibicar.ui

import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.ConnectDiagnosis
import com.weldera.chibicar.session.SearchState
import com.weldera.chibicar.session.SessionState

/**
 * When the connection wizard and the reconnection strip are shown, kept in one place.
 */
object WizardRule {
    /** Whether the wizard panel shows. */
    fun show(d: ConnectDiagnosis, st: SessionState, search: SearchState): Boolean {
        // Nothing shows while a connection attempt is running.
        if (search.busyConnecting) return false
        // Without a problem, the panel shows only for a warning.
        return if (d.problem) {
            when (st.conn) {
                // A problem during an active connect stays hidden until that attempt ends.
                ConnState.CONNECTING -> false
                // While initializing or reconnecting, the panel shows only if a connection has
                // succeeded before.
                ConnState.INITIALIZING, ConnState.RECONNECTING -> st.everConnected
                else -> true
            }
        } else d.warningOnly
    }

    /** The reconnection strip: a problem while the connection is neither idle nor failed,
     *  and only where the wizard panel would show. */
    fun strip(d: ConnectDiagnosis, st: SessionState, search: SearchState): Boolean =
        d.problem && st.conn != ConnState.IDLE && st.conn != ConnState.FAILED &&
            show(d, st, search)
}
