/*
 * Describes one level by uid, level, name and appType, with its list of MemberRule entries.
 */
package com.lanletec.watermark.bean

data class MemberResp(
    val uid: Int,
    val level: Int,
    val name: String,
    val appType: Int,
    val appMemberRuleList: ArrayList<MemberRule>
)
