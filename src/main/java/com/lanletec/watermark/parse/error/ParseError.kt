package com.lanletec.watermark.parse.error

/**
 * Why a page gave no video, with the message shown to the user.
 */
enum class ParseError(val msg: String) {
    HTML_CONTENT_NULL("网页内容为空"),
    VIDEO_TAG_NULL("未找到视频"),
    REDIRECT_URL_NULL("视频地址解析失败"),
}
