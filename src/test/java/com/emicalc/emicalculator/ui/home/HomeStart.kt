package com.emicalc.emicalculator.ui.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView

import com.emicalc.emicalculator.R

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * Starts the app as Android would (not a test: `mvn -B test -Dtest=HomeStart`). Writes a picture
 * of the window to target/home.png and prints the address that the web view loaded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("loaded: " + (activity.findCachedViewById(R.id.web_view) as WebView).url)
    }
}
