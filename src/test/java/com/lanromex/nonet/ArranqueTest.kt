/*
 * Launches MainActivity under Robolectric with native graphics and checks that it opens on the
 * menu: the title, the page counter "1/18" and the first variant's name. It then draws the
 * window's decor view into an ARGB bitmap and writes it as a PNG, so the rendered menu can be
 * inspected after the run.
 */
package com.lanromex.nonet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Arranque (trabajo 1): la actividad abre en el menú; lo que muestra queda en target/menu.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArranqueTest {

    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test fun abreEnElMenu() {
        regla.onNodeWithText("nonet").assertIsDisplayed()
        regla.onNodeWithText("1/18").assertIsDisplayed()
        regla.onNodeWithText("Clásico").assertIsDisplayed()
        // The view is drawn on the UI thread, after the compose checks have let it lay out, so its
        // width and height are non-zero.
        regla.runOnUiThread {
            val vista = regla.activity.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            // The path is relative to the working directory, and the "target" folder must already
            // exist or opening the stream throws.
            File("target/menu.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
