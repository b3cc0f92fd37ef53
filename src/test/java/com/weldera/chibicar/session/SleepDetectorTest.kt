/*
 * Feeds SleepDetector parsed ELM replies and checks when it calls the car asleep: consecutive
 * misses reaching its limit, reset by a reply with data.
 */
package com.weldera.chibicar.session

import com.weldera.chibicar.elm.ElmParser
import com.weldera.chibicar.elm.ElmReply
import com.weldera.chibicar.elm.ElmStatus
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SleepDetectorTest {
    private val noData = ElmParser.parse("010C", "NO DATA")
    private val timeout = ElmReply.failure("010C", ElmStatus.TIMEOUT)
    private val lost = ElmReply.failure("010C", ElmStatus.LINK_LOST)
    private val data = ElmParser.parse("010C", "41 0C 1A F8")

    /**
     * Default limit of three: NO DATA, timeout, then NO DATA again, with the lost link in between
     * ignored.
     */
    @Test fun threeMissesMeanAsleep() {
        val s = SleepDetector()
        s.onReply(noData); s.onReply(timeout)
        s.onReply(lost) // a lost link neither counts nor clears
        assertFalse(s.asleep)
        s.onReply(noData)
        assertTrue(s.asleep)
        s.onReply(data)
        assertFalse(s.asleep)
    }

    @Test fun okReplyWithoutMessagesIsAMiss() {
        val s = SleepDetector(limit = 1)
        // "OK" parses without messages and counts as a miss, so a limit of 1 trips at once.
        s.onReply(ElmParser.parse("0100", "OK"))
        assertTrue(s.asleep)
    }
}
