/*
 * Pairs a title string with an integer icon value.
 */
package com.lanletec.watermark.bean

data class HomeView(
    val title: String,
    val icon: Int
)
