package com.lanletec.watermark.parse

import app.parse.ParseStrategy
import app.parse.strategy.HttpPrefixParser
import app.parse.strategy.PlainVideoParser
import app.parse.strategy.PlayWmStripParser
import app.parse.strategy.SchemeFixParser

/**
 * A video platform whose share links contain [keyword], with the strategy that finds the video in
 * its pages.
 */
enum class Platform(val keyword: String, val parser: ParseStrategy, val platformName: String) {
    DOUYIN("douyin", PlayWmStripParser(), "抖音"),
    KUAISHOU("kuaishou", PlainVideoParser(), "快手"),
    XIGUA("ixigua", HttpPrefixParser(), "西瓜视频"),
    WEISHI("weishi", SchemeFixParser(), "微视"),
}
