package com.weldera.chibicar.ui

import com.weldera.chibicar.session.ConnState
import com.weldera.chibicar.session.SearchPhase
import com.weldera.chibicar.session.SearchState
import com.weldera.chibicar.session.SessionState

/**
 * Single source of truth for the connection-status text.
 */
object ConnStatus {

    /** Pure state -> translation key. */
    fun key(st: SessionState, search: SearchState): String = when {
        // Connected but the car is silent: do NOT show CONNECTED.
        st.conn == ConnState.CONNECTED && st.carAsleep -> "st_CAR_SILENT"
        // An active search owns the status line (a targeted attempt's
        // FAILED is still shown as searching):
        search.phase == SearchPhase.SEARCHING &&
            (st.conn == ConnState.IDLE ||
                (search.toConnect && st.conn == ConnState.FAILED)) -> "st_SEARCHING"
        // Reconnecting without ever having been connected:
        st.conn == ConnState.RECONNECTING && !st.everConnected -> "st_RETRY"
        // Otherwise the key follows the connection state:
        else -> "st_" + st.conn.name
    }

    /**
     * Goes through key(), so the car-silent and searching overrides apply here too. The adapter
     * name and reconnect attempt are always passed as "n" and "a", whichever key is chosen.
     */
    fun text(lang: String, st: SessionState, search: SearchState): String =
        L.t(
            lang, key(st, search),
            "n" to st.adapterName,
            "a" to st.reconnectAttempt,
        )
}
