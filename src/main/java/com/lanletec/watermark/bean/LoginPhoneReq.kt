/*
 * Holds a required token and a nullable regInviter string.
 */
package com.lanletec.watermark.bean

data class LoginPhoneReq(
    val regInviter: String?,
    val token: String
)
