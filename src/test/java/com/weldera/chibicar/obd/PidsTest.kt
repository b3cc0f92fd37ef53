/*
 * Checks Pids' OBD formulas, its supported-PID bitmaps and its picking of one PID's reply out of
 * several ECU messages.
 */
package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.EcuMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PidsTest {
    private fun b(hex: String) = hex.split(' ').map { it.toInt(16).toByte() }.toByteArray()

    @Test fun formulas() {
        // 0x1AF8 is 6904, and 6904 / 4 gives 1726 rpm; coolant is the byte minus 40; the odometer
        // 0x80000000 / 10 gives 214748364.8.
        assertEquals(1726.0, Pids.RPM.decode(b("1A F8")), 0.0)
        assertEquals(-40.0, Pids.COOLANT.decode(b("00")), 0.0)
        assertEquals(214748364.8, Pids.ODOMETER.decode(b("80 00 00 00")), 1e-6)
        // Bit 7 of the first byte sets the MIL and the low seven bits count codes, so 0x83 gives
        // on with 3.
        assertEquals(MilStatus(true, 3), Pids.milStatus(b("83 07 E5 00")))
    }

    @Test fun supportBitmap() {
        assertEquals(setOf(0x01, 0x03, 0x04, 0x05, 0x06, 0x07, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x13, 0x15, 0x1C, 0x1F, 0x20),
            Pids.supported(0x00, b("BE 1F A8 13")))
        // The top bit stands for base + 1 and the lowest bit for base + 0x20, so 80 00 00 01 after
        // 0x20 gives 0x21 and 0x40.
        assertEquals(setOf(0x21, 0x40), Pids.supported(0x20, b("80 00 00 01")))
    }

    @Test fun decodePicksThePidAndRejectsShortData() {
        val msgs = listOf(EcuMessage("7E9", b("41 0D 32")), EcuMessage("7E8", b("41 0C 1A F8")))
        assertEquals(1726.0, Pids.decode(Pids.RPM, msgs)!!, 0.0)
        assertNull(Pids.decode(Pids.RPM, listOf(EcuMessage("7E8", b("41 0C 1A")))))
    }
}
