/*
 * Checks Vin's check digit, well-formedness, model year and WMI lookup, and taking a VIN from a
 * mode 09 reply and from a Leaf VCM reply.
 */
package com.weldera.chibicar.obd

import com.weldera.chibicar.elm.ElmParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VinTest {
    private val vin = "1M8GDM9AXKP042788"

    @Test fun checkDigitAndYear() {
        assertTrue(Vin.checkDigitOk(vin))
        assertFalse(Vin.checkDigitOk("1M8GDM9A1KP042788"))
        // The last character is the letter O, which VINs do not use.
        assertFalse(Vin.isWellFormed("1M8GDM9AXKP04278O"))
        assertEquals(2019, Vin.modelYear(vin))
        // The WMI lookup accepts a lowercase VIN.
        assertEquals("Nissan" to "leaf_aze0_2013", Vin.byWmi("jn1az0cp0bt000001"))
    }

    @Test fun fromMode09AndLeaf() {
        val msgs = ElmParser.assemble(listOf(
            "7E8 10 14 49 02 01 31 4D 38", "7E8 21 47 44 4D 39 41 58 4B", "7E8 22 50 30 34 32 37 38 38"))
        assertEquals(vin, Vin.fromMode09(msgs))
        // an incomplete reply gives no VIN
        assertNull(Vin.fromMode09(ElmParser.assemble(listOf("7E8 10 14 49 02 01 31 4D 38"))))
        // The Leaf reply is a two-byte prefix, the VIN's bytes, then two zero bytes.
        val leaf = byteArrayOf(0x61, 0x81.toByte()) + vin.toByteArray() + byteArrayOf(0, 0)
        assertEquals(vin, Vin.fromLeafVcm(leaf))
    }
}
