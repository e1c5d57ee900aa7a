package com.briberia.angelguard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app in its host, Robolectric, as a phone would run it, against the stand-ins.
 * `-Dlink=angelguard://bind?bind=TOKEN` opens it through that deep link. Each tab is written as a
 * picture, target/start-<tab>.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AngelGuardStart : AppHarness() {
    @Test
    fun start() {
        // Without the link property, the app launches with no intent, as a normal start.
        launch(System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) })
        // A longer settle than the default gives the calls made at launch time to answer before
        // the first picture.
        settle(200)
        for (tab in listOf("SOS", "Inbox", "Yo")) {
            click(tab)
            settle(100)
            val view = activity.window.decorView
            // The bitmap takes the decor view's full laid-out size, and its width and height must
            // be above zero.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            File("target/start-${tab.lowercase()}.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
