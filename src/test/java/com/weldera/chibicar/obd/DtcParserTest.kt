/*
 * Covers DtcParser's decoding of two-byte codes, parsing of mode 03 and 07 replies and the
 * clear-reply check, plus loading of DtcDatabase.
 */
package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.EcuMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DtcParserTest {
    private fun msg(hex: String, ecu: String = "7E8") =
        EcuMessage(ecu, hex.split(' ').map { it.toInt(16).toByte() }.toByteArray())

    @Test fun decodeSystems() {
        // The top two bits of the first byte pick the letter (P, C, B, U) and the next two bits
        // pick the first digit, so 0xC1 gives U0 and 0x9A gives B1; the rest is printed as hex.
        assertEquals("P0133", DtcParser.decode(0x01, 0x33))
        assertEquals("U0123", DtcParser.decode(0xC1, 0x23))
        assertEquals("B1A2F", DtcParser.decode(0x9A, 0x2F))
    }

    @Test fun countByteOrPairsPaddingAndKind() {
        // CAN: count byte; legacy: pairs padded with 0000; other service and duplicates ignored
        val can = DtcParser.parse(DtcKind.STORED, listOf(msg("43 02 01 33 C1 23"), msg("47 01 01 71")))
        // 43 answers mode 03 and 02 counts two pairs; the 47 message answers mode 07, so it is
        // dropped when stored codes are parsed.
        assertEquals(listOf("P0133", "U0123"), can.map { it.code })
        // The pairs 0133, 0000, 0000: the zero padding is dropped, and the repeated message adds
        // nothing.
        val legacy = DtcParser.parse(DtcKind.STORED, listOf(msg("43 01 33 00 00 00 00"), msg("43 01 33 00 00 00 00")))
        assertEquals(listOf("P0133"), legacy.map { it.code })
        // The same pending code from 7E8 and from 7E9 counts twice, once per ECU.
        assertEquals(2, DtcParser.parse(DtcKind.PENDING, listOf(msg("47 01 01 71"), msg("47 01 01 71", "7E9"))).size)
    }

    @Test fun semicolonBaseKeepsTitleCausesAndAction() {
        // The # line is skipped, P0420 with only one field is not loaded, and the lookup ignores
        // letter case.
        val db = DtcDatabase.load("# base\nP0301;Cylinder 1 misfire;Plugs;Check the coil\nP0420;short\n".byteInputStream())
        val t = db.find("p0301")!!
        assertEquals(listOf("Cylinder 1 misfire", "Plugs", "Check the coil"), listOf(t.title, t.causes.single(), t.whatToDo))
        assertEquals(1, db.size)
    }

    @Test fun clearAccepted() {
        // One 44 reply is enough even when another ECU answers 7F 04; a negative reply on its own
        // is not.
        assertTrue(DtcParser.clearAccepted(listOf(msg("7F 04 22"), msg("44", "7E9"))))
        assertFalse(DtcParser.clearAccepted(listOf(msg("7F 04 22"))))
    }
}
