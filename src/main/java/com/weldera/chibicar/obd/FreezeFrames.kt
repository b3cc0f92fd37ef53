package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.EcuMessage
import com.weldera.chibicar.elm.u

object FreezeFrames {

    /** PIDs to request from the freeze frame. */
    val PIDS: List<PidSpec> = listOf(
        Pids.RPM, Pids.SPEED,
        Pids.COOLANT, Pids.ENGINE_LOAD,
    )

    /** Extracts the data portion for a PID from a "42 PID xx xx ..." reply; null if absent. */
    fun dataFor(pid: Int, msgs: List<EcuMessage>): ByteArray? {
        // The first matching reply wins, and replies from other ECUs are ignored.
        for (m in msgs) {
            val d = m.data
            // Size of at least 4 guarantees at least one data byte after the three skipped bytes.
            if (d.size >= 4 && u(d, 0) == 0x42 && u(d, 1) == pid)
                return d.copyOfRange(3, d.size)   // skip the first three header bytes
        }
        return null
    }

    /** Decodes the reported freeze-frame DTC; null if it's 0000. */
    fun code(data: ByteArray?): String? =
        if (data != null && data.size >= 2 &&
            (u(data, 0) != 0 || u(data, 1) != 0))
            DtcParser.decode(u(data, 0), u(data, 1)) else null
}
