package fr.pelneren.boiteautobyblocmoteur

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): the app as Android starts it, under
 * Robolectric, on the stub server. -Dtaps=A,B taps those labels in order; each screen is printed
 * and drawn to target/screen-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = UiDriver.launch().get()
        val taps = System.getProperty("taps").orEmpty().split(",").filter { it.isNotBlank() }
        (listOf("") + taps).forEachIndexed { index, label ->
            if (label.isNotEmpty()) UiDriver.tap(activity, label.trim())
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/screen-$index.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== ${if (label.isEmpty()) "start" else "after tap $label"} ($png)\n" + UiDriver.texts(activity).joinToString("\n"))
        }
    }
}
