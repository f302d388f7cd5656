package com.lanletec.watermark.bean

/**
 * Only isSelect is mutable, so selection can change without copying the product; price may be
 * null, while discountPrice cannot be.
 */
data class PayProduct (
    val uid: Int,                           // 整型	商品id
    val name: String,                       // 字符	商品名称
    val body: String,                       // 字符	商品描述(点击显示详情)
    val productType: Int,                   // 整型	商品种类 1项目 0按钮
    val price: Int?,                        // 整型	原始价格
    val discountPrice: Int,                 // 整型	券后价
    val productValue: Int,                  // 整型字符	赠送时间，充值为项目时传1
    val memberLevel: Int,                   // 整型字符	角色id 0=积分充值
    val orderBy: Int,                       // 整型	排序
    val isHot: Int,                         // 整型	是否是热销 0否 1是
    val isRecommend: Int,                   // 整型	是否推荐 0默认 1推荐
    val isUseCoupon: Int,                   // 整型	是否可配合促销券使用 0否 1是
    var isSelect: Boolean                   // 布尔	是否选中
    )
