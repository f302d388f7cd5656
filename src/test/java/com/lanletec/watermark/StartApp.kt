/*
 * Walks the app's launch chain under Robolectric. It resolves the launcher activity, builds and
 * sets up each screen, lets the main looper run a second, and follows the next started activity
 * while it belongs to the app. The last screen's visible texts, and those of a showing dialog, are
 * printed. Its decor view is then drawn into a bitmap, with the dialog composited over a dimmed
 * background.
 */
package com.lanletec.watermark

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app the way Android does: the launcher activity from the manifest's MAIN/LAUNCHER
 * filter, then every screen of the app that it opens; prints what is on screen and saves it as
 * target/screen.png. Run by the README's start command (not a test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The first activity matching MAIN/LAUNCHER in the app's package; the list lookup throws
        // if there is none.
        var intent: Intent? = launch.setClassName(app, app.packageManager.queryIntentActivities(launch, 0)[0].activityInfo.name)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<out Activity>
            activity = Robolectric.buildActivity(screen, intent).setup().get()
            // One second of looper time lets posts delayed by up to a second run, so a start they
            // trigger shows up below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Reading the next started activity consumes it. A start aimed at another package, or
            // no start at all, ends the walk.
            intent = shadowOf(activity).nextStartedActivity?.takeIf { it.component?.packageName == app.packageName }
        }
        // Only a dialog that is still showing counts; a dismissed latest dialog is ignored.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        println("On screen: ${activity!!.javaClass.simpleName}" + (dialog?.let { " with a dialog" } ?: ""))
        texts(activity.window.decorView).forEach { println("  $it") }
        dialog?.let { texts(it.window!!.decorView).forEach { text -> println("  [dialog] $text") } }

        val root = activity.window.decorView
        // Uses the sizes from layout; a zero width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        dialog?.window?.decorView?.let { view ->
            canvas.drawARGB(120, 0, 0, 0)
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
        }
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
    }

    /**
     * A depth-first list of non-blank texts from shown views; hidden subtrees are skipped whole.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
