package com.lanletec.watermark.bean

/**
 * 微信支付信息
 * */
data class Pay (
    val code: Int,                          //是	-1 支付信息有误	1 成功
    val body: String,                       //字符	商品描述
    val appid: String,                      //字符	公众号id
    val noncestr: String,                   //字符	随机字符串
    val partnerid: String,                  //字符	商户id
    val prepayid: String,                   //字符	预付款id
    val sign: String,                       //字符	签名
    val timestamp: String                   //字符	时间戳
)
