/*
 * Wraps a typed data payload with an integer code and a mutable msg string.
 */
package com.lanletec.watermark.bean

data class BaseResp<T>(
    var msg: String,
    val code: Int,
    val data: T,
)
