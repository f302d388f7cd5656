/*
 * Carries a news entry's title, subtitle and url with value-based equality.
 */
package com.lanletec.watermark.bean

data class News(val title: String, val subtitle: String, val url: String)
