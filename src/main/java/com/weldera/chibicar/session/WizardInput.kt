package com.weldera.chibicar.session

import com.weldera.chibicar.elm.AdapterClass
import com.weldera.chibicar.elm.ElmStatus
import com.weldera.chibicar.profile.VehicleProfile

/**
 * The flat, already-derived inputs the diagnostic wizard decides on: the phone environment
 * ([PhoneEnv]), the device search progress, the connection and link outcomes, the adapter
 * quality and the capability carried by [VehicleProfile].
 */
data class WizardInput(
    // ── startup environment ──
    val phone: PhoneEnv = PhoneEnv(),
    /** The device search finished and is idle again. */
    val searchFinished: Boolean = false,
    /** Number of devices the search found. */
    val candidates: Int = 0,
    /** A last-known adapter is remembered. */
    val lastKnown: Boolean = false,
    // ── connection ──
    val attempted: Boolean = false,
    val connected: Boolean = false,
    val openFailed: Boolean = false,
    val adapterSilent: Boolean = false,
    val adapterAlive: Boolean = false,
    // ── car output ──
    val carStatus: ElmStatus? = null,
    val voltage: Double? = null,
    val linkLost: Boolean = false,
    val reconnecting: Boolean = false,
    // ── adapter ──
    val suspiciousClone: Boolean = false,
    val adapterClass: AdapterClass? = null,
    val knownRisky: Boolean = false,
    val missingForProfile: Boolean = false,
    val noStandardPids: Boolean = false,
    // ── profile read ──
    val profileReadFailed: Boolean = false
) {
    companion object {
        /**
         * Derive the flat wizard inputs from the session, the profile, the externally-held
         * [PhoneEnv], the search progress and the last-known-adapter fact. In demo mode a
         * non-idle session reports a default [PhoneEnv], which suppresses the environment
         * blockers.
         */
        fun from(
            st: SessionState,
            p: VehicleProfile,
            phone: PhoneEnv,
            search: SearchState,
            lastKnown: Boolean
        ): WizardInput {
            // A session that had connected before and is coming back up.
            val resuming =
                st.everConnected && (st.conn == ConnState.RECONNECTING || st.conn == ConnState.INITIALIZING)
            // IDLE means no attempt has been made, so attempted is its negation. In demo mode the
            // real PhoneEnv is kept while idle, so environment blockers still show before a demo
            // session starts.
            val idle = st.conn == ConnState.IDLE
            // While resuming, stale openFailed and adapterSilent flags are masked so an earlier
            // failure is not shown during the comeback. linkLost counts only while the session is
            // not CONNECTED. reconnecting also covers INITIALIZING after an earlier connection.
            // With no adapter, its flags read false and adapterClass is null. An empty
            // missingForProfile list also reads false.
            return WizardInput(
                phone = if (st.demo && !idle) PhoneEnv() else phone,
                searchFinished = search.finished && search.phase == SearchPhase.IDLE,
                candidates = search.found.size,
                lastKnown = lastKnown,
                attempted = !idle,
                connected = st.conn == ConnState.CONNECTED,
                openFailed = st.openFailed && !resuming,
                adapterSilent = st.adapterSilent && !resuming,
                adapterAlive = st.adapterAlive,
                carStatus = st.carStatus,
                voltage = st.voltage,
                linkLost = st.linkLost && st.conn != ConnState.CONNECTED,
                reconnecting = resuming || st.conn == ConnState.RECONNECTING,
                suspiciousClone = st.adapter?.suspiciousClone == true,
                adapterClass = st.adapter?.adapterClass,
                knownRisky = st.adapter?.knownRisky == true,
                missingForProfile = st.adapter?.missingForProfile?.isNotEmpty() == true,
                noStandardPids = p.livePids.isEmpty(),
                profileReadFailed = st.extra?.carSilent == true
            )
        }
    }
}
