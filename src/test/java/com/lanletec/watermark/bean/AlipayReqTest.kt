/*
 * Checks that AlipayReq reads resultStatus, memo and result from the result map with
 * case-sensitive keys, ignores other keys, and leaves absent ones null.
 */
package com.lanletec.watermark.bean

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlipayReqTest {

    @Test
    fun readsTheThreeKnownKeysAndIgnoresTheRest() {
        val req = AlipayReq(mapOf("resultStatus" to "9000", "memo" to "处理成功", "result" to "{}", "extendInfo" to "x"))
        assertEquals("9000", req.resultStatus)
        assertEquals("处理成功", req.memo)
        assertEquals("{}", req.result)
    }

    @Test
    fun absentKeysStayNull() {
        val req = AlipayReq(mapOf("resultstatus" to "9000"))
        assertNull(req.resultStatus)
        assertNull(req.memo)
        assertNull(req.result)
    }
}
