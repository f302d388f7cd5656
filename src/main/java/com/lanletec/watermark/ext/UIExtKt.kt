/*
 * Extension helpers for Glide image loading, a delayed main-thread callback, a usage-limit dialog
 * that leads to login or payment, copying a file into the gallery, tag-keyed dialog fragments,
 * clickable span text and a media picker. memberFuntionCannotUser depends on showCustomDialog
 * returning its dialog so it can attach the sure and cancel listeners. Both dialog helpers remove
 * any fragment already under their tag in the same transaction before adding the new one. Gallery
 * saving uses MediaStore insertion on Android 10 and above, and only a media scan below that.
 */
@file:JvmName("UIExtKt")

package com.lanletec.watermark.ext

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.FileUtils
import android.provider.MediaStore
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.lanletec.watermark.R
import com.lanletec.watermark.bean.ClickSpanString
import com.lanletec.watermark.http.loginByWeixin
import com.lanletec.watermark.ui.LoginActivity
import com.lanletec.watermark.ui.PaymentActivity
import com.lanletec.watermark.ui.base.BaseAct
import com.lanletec.watermark.view.CustomDialog
import com.lanletec.watermark.view.PremissionDialog

import app.support.ImageLoader
import app.support.QuickLoginHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity

import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.net.URLConnection

/**
 * Runs block on the main thread after time milliseconds; the launch sits in GlobalScope, so it is
 * not tied to the activity's lifecycle.
 */
fun BaseAct.delayTime(time: Long, block: () -> Unit) {
    GlobalScope.launch(Dispatchers.Main) {
        // The wait runs in BaseAct's coroutineContext, so if that context is cancelled the wait
        // ends with cancellation and block() is never reached.
        withContext(this@delayTime.coroutineContext) { delay(time) }
        block()
    }
}

fun getMimeType(file: File): String {
    val fileNameMap = URLConnection.getFileNameMap()
    // The type comes from the file name's extension only and the content is never read; for
    // example, a name ending in .png maps to image/png.
    return fileNameMap.getContentTypeFor(file.name)
}


/**
 * 加载圆形图像
 * @param url 图片路径
 * @param imageView ImageView
 * @param placeHolder 填充
 */
fun Context.loadCirclePic(
    url: String?,
    imageView: ImageView,
    @DrawableRes placeHolder: Int
) {
    // circleCropTransform crops the bitmap to a circle, and the placeholder shows until the load
    // finishes.
    val requestOption = RequestOptions
        .circleCropTransform()
    Glide.with(this).load(url).apply(requestOption).placeholder(placeHolder).into(imageView)
}

/**
 * 加载图片
 * @param url 图片路径
 * @param imageView ImageView
 * @param error 加载时显示的资源id
 */

fun Context.loadPic(url: String?, imageView: ImageView, @DrawableRes error: Int) {
    // The error resource is applied as the placeholder, so it shows while loading, and the image
    // is center-cropped into the view.
    Glide.with(this).load(url).placeholder(error).centerCrop().into(imageView)
}


@SuppressLint("CheckResult")
fun Context.loadPicListener(
    url: String?,
    imageView: ImageView,
    block: (width: Int, height: Int) -> Unit
) {
    // The listener sets the drawable on the view itself and then reports the drawable's intrinsic
    // width and height in pixels.
    Glide.with(this).load(url).listener(object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            imageView.setImageDrawable(resource)
            block(resource.intrinsicWidth, resource.intrinsicHeight)
            // Returning true tells Glide the result is handled, so the target does not set the
            // drawable a second time.
            return true
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            // Returning false leaves failure handling to Glide, and block is not called.
            return false
        }
    }).into(imageView)
}


fun Context.loadGif(url: String?, imageView: ImageView) {
    // On failure the system error icon is shown; the load runs at high priority, and Glide chooses
    // the disk cache strategy.
    val option = RequestOptions()
        .centerCrop()
        .error(android.R.drawable.stat_notify_error)
        .priority(Priority.HIGH)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    Glide.with(this)
        .load(url) //导入gif
        .apply(option)
        .into(imageView)
}

/**
 * 是否可以使用该功能
 */
fun BaseAct.memberFuntionCannotUser(functionName: String): Boolean {
    // Returns true when the function may be used; otherwise it shows the VIP dialog and returns
    // false at once, so callers should continue only on true.
    if (!canUseFunction(functionName)) {
        val dialog = this.showCustomDialog("您的使用次数到达上限，开通VIP解锁无限次使用")
        dialog.setSureListener {
            it.dismiss()
            // A logged-out user goes through quick login first: on success the token is exchanged
            // through loginByWeixin and Payment opens after the response is handled; if quick
            // login fails, LoginActivity opens instead.
            if (!isLoggedIn()) {
                QuickLoginHelper.initUmeng(this)
                QuickLoginHelper.toQuickLogin(this) { result, token ->
                    if (result) {
                        showLoading("")
                        loginByWeixin(code = token) { loginResp ->
                            handleLoginResp(loginResp) {
                                dismissLoading()
                                startActivity<PaymentActivity>()
                            }
                        }
                    } else {
                        startActivity(intentFor<LoginActivity>())
                    }
                }
            } else {
                startActivity<PaymentActivity>()
            }
        }
        dialog.setCancelListener {
            it.dismiss()
        }
        return false
    }
    return true
}

fun FragmentActivity.saveFileToLocal(path: String, isImage: Boolean = false) {
    val file = File(path)
    val mineType = getMimeType(file)
    // From Android 10 the file's bytes are copied into a new MediaStore entry under DCIM, which is
    // why FileUtils.copy, an API 29 method, appears only in this branch.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val fileName = file.name
        val values = ContentValues()
        // The Images and Video column constants used here share the same MediaColumns names, so
        // these values fit whichever table isImage selects.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        values.put(MediaStore.Images.Media.MIME_TYPE, mineType)
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
        val contentResolver = contentResolver
        // If the insert returns null, a toast is shown and the function returns without copying.
        val uri = contentResolver.insert(
            if (isImage) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            values
        ) ?: return Toast.makeText(
            this,
            "",
            Toast.LENGTH_SHORT
        ).show()
        try {
            val outputStream: OutputStream? = contentResolver.openOutputStream(uri)
            // use closes both streams even when the copy throws.
            outputStream!!.use { FileInputStream(file).use { inputStream -> FileUtils.copy(inputStream, outputStream) } }
            Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        }

    } else {
        // Below Android 10 the file is not copied; the existing path is only scanned so the media
        // index picks it up.
        MediaScannerConnection.scanFile(
            this,
            arrayOf(file.path),
            arrayOf(mineType)
        ) { _, _ ->
            // 扫描回调不在主线程，提示需切回主线程
            runOnUiThread {
                Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

fun FragmentActivity.showCustomDialog(
    msgTxt: String,
    cancelTxt: String = getString(R.string.cancel),
    sureTxt: String = getString(R.string.sure)
): CustomDialog {
    // commit is asynchronous, so the returned dialog may not be attached yet when callers set
    // listeners on it.
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    val fragment = supportFragmentManager.findFragmentByTag("customDialog")
    if (fragment != null) {
        fragmentTransaction.remove(fragment)
    }
    val bundle = Bundle()
    // The message and the button texts go in as arguments; by default the button texts come from
    // the cancel and sure string resources.
    bundle.putString("msg_key", msgTxt)
    bundle.putString("sure_key", sureTxt)
    bundle.putString("cancel_key", cancelTxt)
    val dialog = CustomDialog()
    dialog.arguments = bundle
    fragmentTransaction.add(dialog, "customDialog")
    fragmentTransaction.commit()
    return dialog
}

/**
 * Same remove-then-add pattern as showCustomDialog, under its own tag and without arguments.
 */
fun FragmentActivity.showPremissionDialog(): PremissionDialog {
    val fragmentTransaction = supportFragmentManager.beginTransaction()
    val fragment = supportFragmentManager.findFragmentByTag("premissionDialog")
    if (fragment != null) {
        fragmentTransaction.remove(fragment)
    }
    val dialog = PremissionDialog()
    fragmentTransaction.add(dialog, "premissionDialog")
    fragmentTransaction.commit()
    return dialog
}

/**
 * Items with index -1 are appended as plain text, and every other item becomes colored and
 * clickable and passes its index to block. For example, ("Agree ", -1) followed by ("Terms", 0)
 * shows "Agree Terms", and tapping Terms calls block(0). spanColor and textColor are color
 * resource ids.
 */
fun TextView.clickSpanText(
    textArray: Array<ClickSpanString>,
    spanColor: Int,
    textColor: Int,
    block: (Int) -> Unit
) {
    val builder = SpannableStringBuilder()
    textArray.forEach { item ->
        if (item.index == -1) {
            builder.append(item.text)
        } else {
            val spanableStr = SpannableString(item.text)
            spanableStr.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        block(item.index)
                    }


                    override fun updateDrawState(ds: TextPaint) { //去掉下划线
                        ds.isUnderlineText = false
                    }
                }, 0, item.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanableStr.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, spanColor)),
                0,
                item.text.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.append(spanableStr)
        }
    }
    text = builder
    setTextColor(ContextCompat.getColor(context, textColor))
    // A transparent highlight hides the tap background that span clicks would otherwise draw.
    highlightColor = ContextCompat.getColor(context, android.R.color.transparent)
    // Without LinkMovementMethod, ClickableSpan.onClick would never fire.
    movementMethod = LinkMovementMethod.getInstance()
}


/**
 * Opens the gallery picker with no camera, cropping, compression or GIFs; single selection is used
 * when maxCount is 1 or less.
 */
fun FragmentActivity.chooseMedia(
    type: Int = PictureMimeType.ofVideo(),
    maxCount: Int = 1,
    choosedList: List<String>? = null,
    block: (List<LocalMedia>?) -> Unit
) {
    // 进入相册
    val temp = PictureSelector.create(this).openGallery(type)
    temp.imageEngine(ImageLoader.getInstance())
    temp.theme(R.style.picture_WeChat_style)
    temp.selectionMode(if (maxCount > 1) PictureConfig.MULTIPLE else PictureConfig.SINGLE)
    temp.isPageStrategy(false, true)
    temp.isSingleDirectReturn(true)
    temp.isCamera(false)
    temp.isCompress(false)
    temp.maxSelectNum(maxCount)

    temp.imageSpanCount(4)

    temp.isEnableCrop(false)
    temp.isPreviewVideo(true)
    temp.isGif(false)
    temp.isPreviewImage(true)
    temp.minimumCompressSize(10240)
    temp.queryMaxFileSize(100f)
    temp.isAndroidQTransform(true)
    // Only the path is set on each prefilled LocalMedia, which marks those files as already
    // selected.
    if (choosedList != null) {
        val tempList = mutableListOf<LocalMedia>()
        choosedList.forEach {
            val media = LocalMedia()
            media.path = it
            tempList.add(media)
        }
        temp.selectionData(tempList) // 传入已选图片
    }

    temp.forResult(object : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: MutableList<LocalMedia>?) { // 结果回调
            // A null or empty result reaches block as null.
            if (result != null && result.isNotEmpty()) {
                block(result)
            } else {
                block(null)
            }
        }

        // Cancelling the picker never calls block.
        override fun onCancel() {
        }
    })

}
