package com.cydadex.radios.lared

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README: mvn test -Prun [-Dlink=URL]): the stand-in backend, then the app as Android
 * starts it, from the manifest's launcher activity (or with a VIEW intent for the link), run until
 * the live screen has loaded; leaves target/screen.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        TestNet.start()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run when the manifest has no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val link = System.getProperty("link").orEmpty()
        // The VIEW intent keeps the launcher's component, so the same activity receives the link.
        val intent = if (link.isEmpty()) launch
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setComponent(launch.component)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Waits up to 20 s for more than 12 visible texts, the sign that the live screen has
        // loaded.
        TestNet.waitFor(20000) { texts(activity.window.decorView).size > 12 }
        // The condition never holds, so this is a fixed 3 s wait.
        TestNet.waitFor(3000) { false }

        val root = activity.window.decorView
        // The root must be laid out, because a zero width or height makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // The target directory must exist, relative to the working directory.
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
        texts(root).forEach { println("  | $it") }
    }

    private fun texts(view: View): List<String> = when {
        // Hidden views are skipped along with all their children.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
