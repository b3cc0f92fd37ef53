/*
 * Feeds raw ELM327 replies to ElmParser. parse maps the reply text to an ElmStatus and its lines,
 * and assemble joins reply lines into one EcuMessage per ECU.
 */
package com.weldera.chibicar.elm

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ElmParserTest {
    private fun bytes(hex: String) = hex.split(' ').map { it.toInt(16).toByte() }.toByteArray()

    @Test fun statusWords() {
        // The echo, SEARCHING... and the prompt are dropped, which leaves NO DATA as the only
        // line.
        val r = ElmParser.parse("010C", "01 0C\rSEARCHING...\rNO DATA\r\r>")
        assertEquals(ElmStatus.NO_DATA, r.status)
        assertEquals(listOf("NO DATA"), r.lines)
        assertEquals(ElmStatus.CAN_ERROR, ElmParser.parse("0100", "CAN ERROR").status)
        assertEquals(ElmStatus.UNKNOWN_COMMAND, ElmParser.parse("ATXX", "?").status)
        assertEquals(ElmStatus.UNABLE_TO_CONNECT, ElmParser.parse("0100", "BUS INIT: ...ERROR").status)
        // A bus-init line that ends in OK still gives OK when data follows it.
        assertEquals(ElmStatus.OK, ElmParser.parse("0100", "BUS INIT: ...OK\r41 00 BE 1F A8 13").status)
    }

    @Test fun multiFrameWithHeadersAndIndexed() {
        val vin = bytes("49 02 01 31 4D 38 47 44 4D 39 41 58 4B 50 30 34 32 37 38 38")
        // ISO-TP with headers: 10 14 opens a 20-byte message and 21, 22 continue it, with 6 + 7 +
        // 7 data bytes making the 20.
        val headed = ElmParser.assemble(listOf(
            "7E8 10 14 49 02 01 31 4D 38", "7E8 21 47 44 4D 39 41 58 4B", "7E8 22 50 30 34 32 37 38 38"))
        assertEquals(1, headed.size)
        assertEquals("7E8", headed[0].ecu)
        assertArrayEquals(vin, headed[0].data)
        // Without headers the adapter prints the length (014) first and numbers each frame.
        val indexed = ElmParser.assemble(listOf(
            "014", "0: 49 02 01 31 4D 38", "1: 47 44 4D 39 41 58 4B", "2: 50 30 34 32 37 38 38"))
        assertArrayEquals(vin, indexed.single().data)
    }

    @Test fun singleFramesPerEcu() {
        // An 11-bit header keeps its text and a 29-bit one is joined without spaces; the length
        // byte is stripped from each message's data.
        val m = ElmParser.assemble(listOf("7E8 04 41 0C 1A F8", "7E9 03 41 0D 32", "18 DA F1 10 03 41 0D 33"))
        assertEquals(listOf("7E8", "7E9", "18DAF110"), m.map { it.ecu })
        assertArrayEquals(bytes("41 0D 33"), m[2].data)
        // without headers every line is its own message
        assertArrayEquals(bytes("41 0C 1A F8"), ElmParser.assemble(listOf("41 0C 1A F8", "41 0D 32"))[0].data)
    }
}
