/*
 * Watches one path and passes the name of each newly created entry to pathListener; other events
 * are ignored.
 */
package com.lanletec.watermark.ext

import android.os.FileObserver

/**
 * 监听目录中新建的文件
 */

class VideoImgListener(path: String) : FileObserver(path) {
    var pathListener: (path: String?) -> Unit = { }

    override fun onEvent(event: Int, path: String?) {
        when (event) {
            CREATE -> {
                pathListener(path)
            }
        }
    }

}
