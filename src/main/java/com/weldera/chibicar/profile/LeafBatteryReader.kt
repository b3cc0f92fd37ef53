/*
 * Reads extended Nissan Leaf battery data through an ELM adapter in one pass. It sets the adapter
 * up for the LBC module at 7BB and requests three LBC groups. It then switches the header to the
 * VCM at 79A for two counters, 12V current and VIN, and sends the restore commands. Each reply is
 * narrowed by first() to one module's payload and decoded by LeafLbc or Vin, and a missing reply
 * becomes null without stopping later requests. The results fill a fixed list of ExtraValue
 * entries, alongside the cell list, VIN and an error flag.
 */
package com.weldera.chibicar.profile

import com.weldera.chibicar.elm.ElmClient
import com.weldera.chibicar.elm.ElmReply
import com.weldera.chibicar.obd.Vin

/**
 * Расширенное чтение Nissan Leaf AZE0: LBC[7BB] (ячейки/HX/Ah/температуры) и
 * VCM[79A] (счётчики зарядки, ток 12V, VIN).
 *
 * ВНИМАНИЕ: смещения/формулы LBC этой версии — по источникам ТЗ 5.1 (OVMS), на НАШЕЙ AZE0
 * НЕ ПРОВЕРЕНЫ. Ток пакета пока не реализован — флаг «позже».
 */
class LeafBatteryReader(
    private val now: () -> Long = { System.currentTimeMillis() },
) : ProfileReader {
    override val titleKey: String = "leaf_refresh"
    override val minIntervalMs: Long = 30_000L

    // These standard ELM327 AT commands select CAN protocol 6, turn headers on and spaces off,
    // enable CAN auto-formatting, address requests to 79B, set user flow control, and filter
    // received frames to 7BB; the order matters because ATCRA7BB must come last to take effect.
    val lbcSetup = listOf(
        "ATSP6","ATH1","ATS0","ATCAF1","ATSH79B","ATFCSH79B","ATFCSD300000","ATFCSM1","ATCRA7BB")
    // Only the header, flow-control header and receive filter change, so this relies on lbcSetup
    // having already run in the same read; unlike lbcSetup, its failures are not checked.
    val vcmSetup = listOf("ATSH797", "ATFCSH797", "ATCRA79A")
    // Clears the receive filter, sets flow control mode back to 0 and sets the header to 7DF.
    val restore = listOf("ATCRA", "ATFCSM0", "ATSH7DF")

    // Returns the data of the first message whose ecu is empty or equals the given one, so an
    // unlabeled message counts for either module; this is null when no message matches.
    private fun first(r: ElmReply, ecu: String): ByteArray? =
        r.messages().firstOrNull { it.ecu.isEmpty() || it.ecu == ecu }?.data

    override suspend fun read(client: ElmClient): ExtraReadResult {
        // The first setup command that is not ok ends the read before any LBC request, and its
        // name and status go into error.
        for (cmd in lbcSetup) {
            val r = client.send(cmd); if (!r.ok) return ExtraReadResult(emptyList(),
                error = "adapter: $cmd -> ${r.status}")
        }
        // Each group has its own timeout, 3000 or 4000 ms, and a null from first() or the decoder
        // leaves only that group null.
        val g1 = client.send("2101", 3000).let { first(it, "7BB") }?.let { LeafLbc.group1(it) }
        val g2 = client.send("2102", 4000).let { first(it, "7BB") }?.let { LeafLbc.group2(it) }
        val g4 = client.send("2104", 3000).let { first(it, "7BB") }?.let { LeafLbc.group4(it) }
        for (cmd in vcmSetup) client.send(cmd)
        // The identifier passed to vcmCounter matches the one in the request, 22 followed by 1203;
        // these VCM requests use the client's default timeout.
        val qc = client.send("221203").let { first(it, "79A") }?.let { LeafLbc.vcmCounter(it, 0x1203) }
        val l1l2 = client.send("221205").let { first(it, "79A") }?.let { LeafLbc.vcmCounter(it, 0x1205) }
        val aux12 = client.send("221183").let { first(it, "79A") }?.let { LeafLbc.aux12vCurrent(it) }
        val vin = client.send("2181", 3000).let { first(it, "79A") }?.let { Vin.fromLeafVcm(it) }
        for (cmd in restore) client.send(cmd)

        // When group 2 is missing, cells is empty, so cmin and cmax are null and leaf_cell_delta
        // is null; with cells 3950 and 3990 mV, the delta is 40 mV.
        val cells = g2?.cellsMv ?: emptyList()
        val cmin = cells.minOrNull()
        val cmax = cells.maxOrNull()
        val off = L3("Смещение байтов взято из ТЗ 5.1 (OVMS), на нашей AZE0 не проверено.",
            "Byte offset from TZ 5.1 (OVMS), not verified on our AZE0.",
            "Зсув байтів узято з ТЗ 5.1 (OVMS), на нашій AZE0 не перевірено.")
        val tz = L3("✅ по источникам ТЗ 5.1; на нашей машине не проверено.",
            "✅ by TZ 5.1 sources; not checked on our car.",
            "✅ за джерелами ТЗ 5.1; на нашій машині не перевірено.")

        // The list always has the same entries in the same order; leaf_soc, leaf_gids and
        // leaf_pack_a always have a null value and carry a note instead.
        val values = listOf(
            ExtraValue("leaf_soc", null, "%", false, 0,
                L3("Нет подтверждённого смещения для AZE0 (в ТЗ — только для ZE1).",
                    "No confirmed offset for AZE0 (the TZ gives one only for ZE1).",
                    "Немає підтвердженого зсуву для AZE0 (у ТЗ — лише для ZE1).")),
            ExtraValue("leaf_hx", g1?.hx, "%", false, 2, off),
            ExtraValue("leaf_ah", g1?.ampHours, "Ah", false, 2, off),
            ExtraValue("leaf_pack_v", g2?.packVolts, "V", true, 2, tz),
            ExtraValue("leaf_cell_min", cmin?.toDouble(), "mV", true, 0, tz),
            ExtraValue("leaf_cell_max", cmax?.toDouble(), "mV", true, 0, tz),
            ExtraValue("leaf_cell_delta", if (cmin != null && cmax != null) (cmax - cmin).toDouble() else null,
                "mV", true, 0, tz),
            ExtraValue("leaf_temp1", g4?.getOrNull(0)?.toDouble(), "°C", true, 0, tz),
            ExtraValue("leaf_temp2", g4?.getOrNull(1)?.toDouble(), "°C", true, 0, tz),
            ExtraValue("leaf_temp3", g4?.getOrNull(2)?.toDouble(), "°C", true, 0, tz),
            ExtraValue("leaf_temp4", g4?.getOrNull(3)?.toDouble(), "°C", true, 0, tz),
            ExtraValue("leaf_qc", qc?.toDouble(), "", false, 0),
            ExtraValue("leaf_l1l2", l1l2?.toDouble(), "", false, 0),
            ExtraValue("leaf_12v_a", aux12, "A", false, 2),
            ExtraValue("leaf_gids", null, "", false, 0,
                L3("В ТЗ нет источника для GIDs — не показываем.",
                    "The TZ has no source for GIDs, so it is not shown.",
                    "У ТЗ немає джерела для GIDs — не показуємо.")),
            // Ток пакета — позже: формула в ТЗ (OVMS, ❓) не подтверждена.
            ExtraValue("leaf_pack_a", null, "A", false, 0,
                L3("Формула тока пакета в ТЗ не подтверждена (OVMS, ❓) — позже.",
                    "The pack current formula is not confirmed in the TZ (OVMS, ❓): later.",
                    "Формулу струму пакета в ТЗ не підтверджено (OVMS, ❓) — позже.")),
        )
        // The error is set only when all three LBC groups are missing; a partial reply gives no
        // error.
        val error = if (g1 == null && g2 == null && g4 == null) "LBC: no reply" else null
        // carSilent is true only when all three LBC groups are null while client.alive is also
        // true.
        return ExtraReadResult(values, vin = vin, cells = cells, error = error,
            carSilent = (g1 == null && g2 == null && g4 == null) && client.alive)
    }
}
