// The host's start, not a test: starts the stand-in server, launches MainActivity under
// Robolectric against it and writes a PNG of the first screen to target/start.png.
// Run: mvn -B test -Dtest=StartApp   (surefire's default test run leaves it out by its name)
package daymark.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.daymark.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val server = StandInServer().start()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The events load on background threads: let real time pass while the main looper runs.
            repeat(30) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            }
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Compose draws through render nodes, which a software Canvas refuses: copy the
            // window as the hardware renderer draws it.
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val out = File(System.getProperty("start.png", "target/start.png"))
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("StartApp: first screen written to ${out.absolutePath}")
            // No mail leaves the stand-in: the codes it would have sent are in its outbox.
            server.account.outbox.forEach { println("StartApp: code for ${it.to} (${it.purpose}): ${it.code}") }
        } finally {
            server.stop()
        }
    }
}
