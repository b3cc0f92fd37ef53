package com.weldera.chibicar

import com.weldera.chibicar.obd.DtcBase

/**
 * Code lookup base from `assets/dtc/dtc_v2.json`. Non-throwing: a corrupt or missing base
 * yields [DtcBase.EMPTY].
 */
internal fun loadDtcBase(graph: AppGraph) =
    runCatching {
        // Whole asset read into memory; open or parse errors give EMPTY.
        DtcBase.parse(graph.app.assets.open("dtc/dtc_v2.json").bufferedReader().use { it.readText() })
    }.getOrElse { DtcBase.EMPTY }
