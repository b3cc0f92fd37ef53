/*
 * Probes an ELM-style adapter over an ElmClient and grades it. run sends commands one at a time in
 * a fixed order: reset, echo off, three identity queries, each of TEST_COMMANDS, protocol and
 * voltage queries, and a service 01 request. It then passes the replies to classify, which returns
 * a class, a family and a clone-suspect flag. parseVoltage reads the number out of the ATRV reply.
 */
package com.weldera.chibicar.elm

import com.weldera.chibicar.transport.AdapterNames

object AdapterProbe {

    val TEST_COMMANDS = listOf(
        "ATE0", "ATL0", "ATS0", "ATH1", "ATAL", "ATAT1", "ATST32",
        "ATSH7E0", "ATCRA7E8", "ATFCSH7E0", "ATFCSD300000", "ATFCSM1",
        "ATCAF0", "ATCAF1", "ATSP6", "ATPPS", "ATIB10", "ATSW00"
    )

    fun parseVoltage(reply: String): Double? {
        // Matches one or two digits, a dot or comma, then one decimal, so "12,6V" gives 12.6; a
        // reply with no such number gives null.
        val match = Regex("""(\d{1,2}[.,]\d)\s*V?""", RegexOption.IGNORE_CASE).find(reply) ?: return null
        return match.groupValues[1].replace(',', '.').toDoubleOrNull()
    }

    fun classify(
        name: String, ati: String?, sti: String?, at1: String?,
        items: List<ProbeItem>, required: Set<String>
    ): Triple<AdapterClass, AdapterFamily, Boolean> {
        val failed = items.filter { !it.ok }.map { it.command }
        // STN is detected only from a non-blank STI reply that is not "?" and contains "STN" in
        // any case.
        val isStn = sti?.isNotBlank() == true && sti.trim() != "?" && sti.uppercase().contains("STN")
        val atiVersion = ati?.let { Regex("""v(\d+\.\d+)""", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1) }
        val suspectRevision = atiVersion == "1.5" || atiVersion == "2.1"
        val atPpsFail = items.firstOrNull { it.command == "ATPPS" }?.let { !it.ok } == true
        // Clone suspicion needs at least one failed test command plus a listed ATI revision or an
        // ATPPS failure, and is never set for STN.
        val cloneSuspect = !isStn && failed.isNotEmpty() && (suspectRevision || atPpsFail)

        // Branches are checked in order, so STN outranks a vlinker name, and clone suspicion
        // outranks only the ELM327 ATI match.
        val family = when {
            isStn -> AdapterFamily.STN
            AdapterNames.isVlinker(name) -> AdapterFamily.VLINKER
            at1?.uppercase()?.contains("VLINK") == true -> AdapterFamily.VLINKER
            cloneSuspect -> AdapterFamily.CLONE_SUSPECT
            ati?.uppercase()?.contains("ELM327") == true -> AdapterFamily.ELM
            else -> AdapterFamily.UNKNOWN
        }

        // Prefix match: a required "ATFCS" counts as missing if ATFCSH7E0 failed.
        val missingRequired = required.filter { req -> failed.any { it.startsWith(req) } }
        val cls = when {
            // A known-risky name is class X even if every test passed.
            AdapterNames.knownRisky(name) -> AdapterClass.X
            isStn || failed.isEmpty() -> AdapterClass.A
            missingRequired.isEmpty() -> AdapterClass.B
            else -> AdapterClass.C
        }
        return Triple(cls, family, cloneSuspect)
    }

    suspend fun run(client: ElmClient, name: String, required: Set<String>): AdapterInfo {
        client.send("ATZ", 3_000L)
        client.send("ATE0")
        val ati = client.send("ATI").takeIf { it.ok }?.text
        val sti = client.send("STI").takeIf { it.ok }?.text
        val at1 = client.send("AT@1").takeIf { it.ok }?.text

        val items = TEST_COMMANDS.map { cmd ->
            val r = client.send(cmd)
            ProbeItem(cmd, r.status, r.lines.joinToString(" ").take(80))
        }

        val dpn = client.send("ATDPN").takeIf { it.ok }?.text
        val voltage = client.send("ATRV").takeIf { it.ok }?.let { parseVoltage(it.text) }

        // Waits at least 3 s, or longer if the client's own timeout is longer.
        val mode01 = client.send("0100", maxOf(client.timeoutMs, 3_000L))
        // 0x41 is the positive response to service 01
        val mode01Ok = mode01.ok && mode01.messages().any { it.data.size >= 2 && u(it.data, 0) == 0x41 }

        val (cls, family, cloneSuspect) = classify(name, ati, sti, at1, items, required)
        val failedCommands = items.filter { !it.ok }.map { it.command }
        // Computed the same way as in classify, for the returned AdapterInfo.
        val missingRequired = required.filter { req -> failedCommands.any { it.startsWith(req) } }

        return AdapterInfo(
            name, ati, sti, at1,
            family, cls, cloneSuspect,
            items, failedCommands, missingRequired,
            voltage, dpn, mode01Ok,
            AdapterNames.knownRisky(name),
            if (mode01Ok) ElmStatus.OK else if (mode01.ok) ElmStatus.NO_DATA
            else if (mode01.status == ElmStatus.LINK_LOST) null else mode01.status
        )
    }
}
