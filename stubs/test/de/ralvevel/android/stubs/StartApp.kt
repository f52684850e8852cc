// The start: runs MainActivity under Robolectric against the backend stand-in, prints the visible texts of its first
// screen and writes a picture of the window to target/start-screen.png.
// Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package de.ralvevel.android.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import de.ralvevel.android.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun start() {
        var texts = emptyList<String>()
        // The first screen has settled once the server was asked and two looks in a row show the same texts.
        repeat(50) {
            compose.waitForIdle()
            val now = compose.visibleTexts()
            if (host.backend.requests.isNotEmpty() && now.isNotEmpty() && now == texts) return@repeat
            texts = now
            Thread.sleep(200)
        }
        println("=== First screen: " + texts.joinToString(" | "))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start-screen.png").also { it.parentFile?.mkdirs() }.outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("=== Window picture: target/start-screen.png")
    }
}
