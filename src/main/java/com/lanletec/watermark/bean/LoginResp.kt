/*
 * Holds one user record; userId, loginType, imei, token, vipLevel and points are never null, while
 * the account, profile, payment and expiry strings may be null.
 */
package com.lanletec.watermark.bean

data class LoginResp(
    val userId: String,
    val loginType: Int,
    val imei: String,
    val wxOpenId: String?,
    val telephone: String?,
    val userName: String?,
    val qqOpenId: String?,
    val nickName: String?,
    val headImg: String?,
    val vipLevel: Int,
    val payType: String?,
    val vipExpiredDate: String?,
    val points: Int,
    val unionId: String?,
    val regInviter: String?,
    val token: String,
)
