/*
 * Helpers for an Android app: per-function usage quotas kept in Hawk, clipboard access, file
 * download with progress, one-hop redirect lookup, login state, runtime permissions and FFmpeg
 * frame extraction. For quotas, canUseFunction looks up the member rule for the logged-in user's
 * VIP level and falls back to isCallAllowed when any piece is missing. recordCall then bumps the
 * stored MemberController for that name. isExpired decides when a stored window has lapsed, and
 * both checks reset the count in that case. Callers are expected to check first and record after a
 * successful call.
 */
package com.lanletec.watermark.ext

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.fragment.app.FragmentActivity

import com.coder.ffmpeg.call.IFFmpegCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.eightbitlab.rxbus.Bus
import com.lanletec.watermark.App
import com.lanletec.watermark.bean.LoginResp
import com.lanletec.watermark.bean.MemberController
import com.lanletec.watermark.bean.MemberRule
import com.lanletec.watermark.bean.ProgressStutas
import com.lanletec.watermark.http.fetchMembers
import com.lanletec.watermark.ui.base.BaseAct

import app.support.SavePathUtils
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloader
import com.orhanobut.hawk.Hawk
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

/**
 * Free-tier check allowing one call per day. A name with no stored controller is allowed.
 * Otherwise the call is allowed only while count is below 1; for example, count 0 gives 1 - 0 > 0
 * and is allowed, while count 1 is refused until more than 24 hours have passed since time.
 */
fun isCallAllowed(functionName: String?): Boolean {
    val controller = Hawk.get<MemberController?>(functionName, null)
    val callCount = 1
    if (controller != null) {
        val time = controller.time
        val count = controller.count
        val expired = isExpired(0, System.currentTimeMillis() - time)
        if (expired) {
            controller.time = System.currentTimeMillis()
            controller.count = 0
            // The reset is persisted, so the next recordCall increments from 0 to 1 instead of
            // adding to the old window.
            Hawk.put(functionName, controller)
            return true
        }
        if (callCount - count > 0) {
            return true
        }
    } else {
        return true
    }
    return false
}

fun String.checkUrl(): String {
    // Returns the first http, ftp or https URL found anywhere in the string, such as a link inside
    // shared text, or "" when none matches. Hosts may be a dotted name with a 2–6 letter ending or
    // an IPv4-shaped address.
    var matcher = Pattern.compile(
        "((http|ftp|https)://)(([a-zA-Z0-9._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9&%_./-~-]*)?",
        Pattern.CASE_INSENSITIVE
    ).matcher(this)
    return if (matcher.find()) {
        matcher.group()
    } else ""
}

fun BaseAct.clearClipboardText() {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    try {
        val clip = clipboard.primaryClip
        if (clip != null) {
            clipboard.primaryClip = clip
        }
        // Exceptions from the clipboard service are only printed, so a failure leaves the clip
        // unchanged.
        clipboard.setText("")
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

/**
 * Maps FileDownloader callbacks onto block: START with 0, DOWNLOADING with a percentage, COMPELET
 * with 100 and ERROR with -1. The warn, paused and pending callbacks report nothing.
 */
fun FragmentActivity.donwloadFile(url: String, savePath: String, block: (ProgressStutas, Int) -> Unit) {
    FileDownloader.setup(this)
    val downloadTask = FileDownloader.getImpl().create(url)
    downloadTask.setPath(savePath)
    downloadTask.setListener(object : FileDownloadListener() {
        override fun warn(task: BaseDownloadTask) {

        }

        override fun completed(task: BaseDownloadTask) {
            block.invoke(ProgressStutas.COMPELET, 100)
        }

        override fun paused(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

        }

        override fun pending(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {

        }

        override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
            // The division is done in Double. For example, 512 of 2048 bytes gives 25. With
            // totalBytes 0 the result is NaN or Infinity, which toInt turns into 0 or
            // Int.MAX_VALUE.
            block.invoke(
                ProgressStutas.DOWNLOADING,
                (soFarBytes / totalBytes.toDouble() * 100.0).toInt()
            )
        }

        override fun started(task: BaseDownloadTask) {
            super.started(task)
            block.invoke(ProgressStutas.START, 0)
        }

        override fun error(task: BaseDownloadTask?, e: Throwable?) {
            block.invoke(ProgressStutas.ERROR, -1)
        }
    })
    downloadTask.start()

}

fun canUseFunction(functionName: String): Boolean {
    // An empty name skips the member lookup and gets the one-per-day free-tier rule.
    if (functionName.isEmpty()) {
        return isCallAllowed(functionName)
    }
    val loginResp = App.accessor.app.loginResp ?: return isCallAllowed(functionName)
    val memberList = App.accessor.app.memberList ?: return isCallAllowed(functionName)
    var memberRuleList: ArrayList<MemberRule>? = null
    for (memberResp in memberList) {
        // Only members with appType 102 and a level matching the user's vipLevel count. If several
        // match, the last one wins.
        if (102 == memberResp.appType && memberResp.level == loginResp.vipLevel) {
            memberRuleList = memberResp.appMemberRuleList
        }
    }
    if (memberRuleList == null) return isCallAllowed(functionName)
    var memberRule: MemberRule? = null
    for (rule in memberRuleList) {
        // The last rule whose apiKeys equals the name wins.
        if (rule.apiKeys == functionName) {
            memberRule = rule
        }
    }
    if (memberRule == null) return isCallAllowed(functionName)
    // No stored controller means the function was never recorded, so it is allowed.
    val controller = Hawk.get<MemberController?>(functionName, null) ?: return true
    val time = controller.time
    val count = controller.count
    // Picks the window length from the rule flags. isDay takes precedence over isMonth, then
    // isYear, and no flag set falls back to a day.
    val expired = isExpired(
        if (1 == memberRule.isDay) 0 else if (1 == memberRule.isMonth) 1 else if (1 == memberRule.isYear) 2 else 0,
        System.currentTimeMillis() - time
    )
    if (expired) {
        controller.time = System.currentTimeMillis()
        controller.count = 0
        Hawk.put(functionName, controller)
        return true
    }
    // apiValues -1 means unlimited. Otherwise, apiValues 5 with count 5 gives 0 and is refused
    // until the window expires.
    if (memberRule.apiValues == -1 || memberRule.apiValues - count > 0) return true
    return false
}

fun BaseAct.getClipboardText(): String {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Reads only the first clip item. It returns "" when there is no clip or the item has no text.
    val clipItem = clipboard.primaryClip?.getItemAt(0)
    return clipItem?.text?.toString() ?: ""
}

fun formatTime(time: Long = System.currentTimeMillis(), pattern: String = "yyyy-MM-dd HH:mm:ss"): String {
    // The default pattern is purely numeric. Locale.CHINESE only matters for patterns with month
    // or day names.
    val format = SimpleDateFormat(pattern, Locale.CHINESE)
    return format.format(time)
}

/**
 * Follows at most one hop, and only for a 302 answer. On any other code, a missing Location header
 * or an IOException, the input url is returned unchanged.
 */
fun resolveRedirect(url: String?): String? {
    var app_url = url
    var urlConn: HttpURLConnection? = null
    try {
        urlConn = URL(app_url).openConnection() as HttpURLConnection
        urlConn.setRequestProperty(
            "user-agent",
            "Mozilla/5.0.html (iPhone; U; CPU iPhone OS 4_3_3 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.html.2 Mobile/8J2 Safari/6533.18.5 "
        )
        // Automatic following is turned off so the 302 and its Location header can be read here.
        urlConn.instanceFollowRedirects = false //重点
        val code = urlConn.responseCode
        val redirectURL = if (302 == code) {
            urlConn.getHeaderField("Location")
        } else {
            ""
        }
        if (redirectURL != null && redirectURL != "") {
            app_url = redirectURL
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        urlConn?.disconnect()
    }
    return app_url
}

/**
 * Returns null unless a token is stored. It prefers the in-memory login and falls back to the
 * persisted "user" entry.
 */
fun getCurrentUser(): LoginResp? {
    if (!isLoggedIn()) return null
    return App.accessor.app.loginResp ?: Hawk.get<LoginResp?>("user", null)
}

/**
 * Returns the name of the last member whose level equals the argument. It returns "" if none
 * matches and null if the member list is not loaded yet.
 */
fun getMemberNameByLevel(appType: Int): String? {
    var name = ""
    var memberList = App.accessor.app.memberList
    if (memberList == null) {
        return null
    }
    for (member in memberList) {
        if (appType == member.level)
            name = member.name
    }
    return name
}

/**
 * Token and user are persisted before fetchMembers runs, so isLoggedIn is already true even when
 * the fetch yields null and block gets false. Only a successful fetch sends "user_login" on the
 * Bus.
 */
fun BaseAct.handleLoginResp(loginResp: LoginResp, block: (Boolean) -> Unit) {
    Hawk.put("token", loginResp.token)
    Hawk.put("user", loginResp)
    App.accessor.app.loginResp = loginResp
    fetchMembers {
        if (it == null) {
            block(false)
            return@fetchMembers
        }
        Bus.send("user_login")
        block(true)
    }
}

/**
 * Login state is only the presence of the "token" key.
 */
fun isLoggedIn(): Boolean = Hawk.contains("token")

fun Context.openSettingAty() {
    // The package URI makes the intent open this app's own details page in system settings.
    val packageURI = Uri.fromParts("package", packageName, null)
    val intent = Intent().apply {
        action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        data = packageURI
    }
    startActivity(intent)
}

fun FragmentActivity.requestPermission(
    array: Array<String>,
    tipMsg: String,
    block: (Boolean) -> Unit
) {
    val rxPermissions = RxPermissions(this)
    // requestEach emits one Permission per requested name, so block(true) can run once for each
    // granted one. A denial that may still be re-asked calls nothing.
    rxPermissions.requestEach(*array).subscribe(object : Consumer<Permission> {
        override fun accept(permission: Permission?) {
            if (permission!!.granted) {
                block(true)
            } else if (!permission.shouldShowRequestPermissionRationale) {
                // 用户拒绝了该权限，并且选中『不再询问』，提示用户手动开启
                this@requestPermission.openSettingAty()
            }
        }
    })
}

/**
 * Increments the stored count, or creates a controller with count 1 and the window starting now.
 * The window start moves only here on creation or in the reset inside the checks.
 */
fun recordCall(functionName: String) {
    val controller: MemberController
    if (Hawk.contains(functionName)) {
        controller = Hawk.get(functionName)
        controller.count = controller.count + 1
    } else {
        controller = MemberController()
        controller.time = System.currentTimeMillis()
        controller.count = 1
    }
    Hawk.put(functionName, controller)

}

// 0:天 1:月 2:年
fun isExpired(day: Int, duration: Long): Boolean {
    // A month is 30 days and a year is 360 days, and an unknown code is treated as a day. The day
    // limit of 86,400,000 ms fits in Int, while the month and year values need the Long literal;
    // for example, 2,592,000,000 exceeds Int.MAX_VALUE.
    return when (day) {
        0 -> {
            duration > 24 * 60 * 60 * 1000
        }
        1 -> {
            duration > 30 * 24 * 60 * 60 * 1000L
        }
        2 -> {
            duration > 12 * 30 * 24 * 60 * 60 * 1000L
        }
        else -> {
            duration > 24 * 60 * 60 * 1000
        }
    }
}

fun BaseAct.convertVideoToImages(
    videoPath: String,
    videoId: String,
    block: (ProgressStutas, String) -> Unit
) {
    // frame extraction is started from a background coroutine
    GlobalScope.launch {
        // Frames go to a temp image directory keyed by videoId.
        val tempImgPath = SavePathUtils.getTempImgPath(this@convertVideoToImages, videoId)
        val command = FFmpegUtils.video2Image(videoPath, tempImgPath, "jpg")
        // Each reported state passes the same temp path to block. Progress and cancel are not
        // forwarded, so a cancelled run reports neither completion nor error.
        FFmpegCommand.runCmd(command, object : IFFmpegCallBack {
            override fun onProgress(progress: Int, pts: Long) {

            }

            override fun onStart() {
                block.invoke(ProgressStutas.START, tempImgPath)
            }

            override fun onCancel() {

            }

            override fun onComplete() {
                block.invoke(ProgressStutas.COMPELET, tempImgPath)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                block.invoke(ProgressStutas.ERROR, tempImgPath)
            }

        })
    }
}
