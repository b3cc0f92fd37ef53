/*
 * Checks CommandPolicy.isAllowed against every command the app sends, AdapterProbe.TEST_COMMANDS
 * included, and against write, clear, monitor, header and malformed commands, which must all be
 * refused.
 */
package com.weldera.chibicar.elm

import com.weldera.chibicar.elm.CommandPolicy.Purpose
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandPolicyTest {
    @Test fun everythingTheAppSendsPasses() {
        val sent = AdapterProbe.TEST_COMMANDS + listOf(
            "ATZ", "ATI", "STI", "AT@1", "ATDPN", "ATRV", "ATST64", "ATSP0", "at sp 6",
            "0100", "01A6", "020200", "020C00", "03", "07", "0A", "0902", "2181", "22F190")
        for (c in sent) assertTrue(c, CommandPolicy.isAllowed(c))
    }

    @Test fun writesAndClearsAreRefused() {
        for (c in listOf("04", "0400", "14", "2E F1 90 00", "ATMA", "ATSH7E", "0300", "010", "0102030405060708"))
            assertFalse(c, CommandPolicy.isAllowed(c))
        // "04" passes only with Purpose.CLEAR_DTC, and even then "0400", which adds a byte, is
        // refused.
        assertTrue(CommandPolicy.isAllowed("04", Purpose.CLEAR_DTC))
        assertFalse(CommandPolicy.isAllowed("0400", Purpose.CLEAR_DTC))
    }
}
