/*
 * Checks how the http package unwraps responses and reports errors, under Robolectric. unwrapResp
 * must return the payload of a code-200 BaseResp, including a null payload. For any other code it
 * must throw INetWorkException carrying the response message. handleError must show a toast for
 * each known network failure and show nothing for other exceptions.
 */
package com.lanletec.watermark.http

import com.lanletec.watermark.App
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.BaseResp
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class HttpRequestTest {

    /**
     * Returns the INetWorkException that unwrapResp throws for a failing response. If nothing is
     * thrown, the AssertionError is not an INetWorkException, so it escapes the catch and fails
     * the test.
     */
    private fun failure(resp: BaseResp<String?>): INetWorkException =
        try {
            unwrapResp(resp)
            throw AssertionError("no exception")
        } catch (e: INetWorkException) {
            e
        }

    @Test
    fun unwrapRespGivesDataOn200AndThrowsOtherwise() {
        assertEquals("data", unwrapResp(BaseResp("ok", 200, "data")))
        assertNull(unwrapResp(BaseResp<String?>("ok", 200, null)))

        // A token is stored first so the test can check that unwrapResp leaves it in Hawk on a
        // non-200 code such as 500.
        Hawk.put("token", "t")
        assertEquals("余额不足", failure(BaseResp("余额不足", 500, null)).message)
        assertTrue(Hawk.contains("token"))
    }

    @Test
    fun handleErrorToastsEachKnownFailure() {
        val app = App.getInstance()
        val cases = listOf(
            UnknownHostException() to app.getString(R.string.network_error),
            SocketTimeoutException() to app.getString(R.string.server_connect_error),
            ConnectException() to app.getString(R.string.client_connect_error),
            INetWorkException("余额不足") to "余额不足",
        )
        for ((exception, text) in cases) {
            handleError(exception)
            assertEquals(text, ShadowToast.getTextOfLatestToast())
        }
        // The toast count is taken after the known cases, so an unknown exception must leave it
        // unchanged.
        val shown = ShadowToast.shownToastCount()
        handleError(IllegalStateException("other"))
        assertEquals(shown, ShadowToast.shownToastCount())
    }
}
