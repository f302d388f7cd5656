package com.lanletec.watermark.bean

/**
 * 可以点击的text字符串
 */
data class ClickSpanString(
    val text: String,
    val index: Int = -1 //可以通过index 判断被点击的位置
)
