/*
 * A named rule holding levelUid, an apiKeys string, an integer apiValues, and integer isDay,
 * isMonth and isYear values.
 */
package com.lanletec.watermark.bean

data class MemberRule(
    val uid: Int,
    val levelUid: Int,
    val ruleName: String,
    val apiKeys: String,
    val apiValues: Int,
    val isDay: Int,
    val isMonth: Int,
    val isYear: Int,
)
