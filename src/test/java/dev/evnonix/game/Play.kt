/*
 * The host for a person, not a test: starts GameActivity in Robolectric as the launcher intent
 * would, on a 411 x 891 dp phone (or a watch with -Dplay=watch) that has an Android ID, an
 * accelerometer and a back camera with a flash, then reads commands from standard input, one a
 * line, and after each prints the texts and spoken names on the screen and what the device did.
 * The README gives the command.
 */
package dev.evnonix.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Play {
    /**
     * Events the device produced since the last report, such as torch changes, sounds, vibrations,
     * toasts, saves and failed commands; each report prints every entry and then clears the list.
     */
    private val device = java.util.Collections.synchronizedList(mutableListOf<String>())

    @Test
    fun play() {
        // The qualifiers are set before the activity is built, so its resources and layout resolve
        // for the chosen phone or watch size.
        RuntimeEnvironment.setQualifiers(if (System.getProperty("play") == "watch") "watch" else "w411dp-h891dp")
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3c9a27e1b04d68")
        addAccelerometer()
        val cameras = app.getSystemService(CameraManager::class.java)!!
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics().apply {
            shadowOf(this).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(this).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        })
        // setup() takes the activity through create, start and resume, so the first report already
        // sees a laid-out screen.
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // A device tells each new torch listener the torch's state; Robolectric's does not, so the host does.
        Thread.sleep(200)
        // Puts the torch in a known off state before the host's own listener is added.
        cameras.setTorchMode("0", false)
        cameras.registerTorchCallback(object : CameraManager.TorchCallback() {
            // Each torch change becomes one line in the next report.
            override fun onTorchModeChanged(id: String, on: Boolean) { device += "torch " + if (on) "on" else "off" }
        }, Handler(Looper.getMainLooper()))
        // Maps a raw resource id to the playback count already reported, so each report lists only
        // sounds started since the last one; for example, if the count goes from 2 to 3, one
        // "sound" line is printed.
        val played = HashMap<Int, Int>()
        var toasts = 0
        fun report() {
            // The pause gives other threads a moment, and idle() then runs what is queued on the
            // main looper, so the report sees the command's effects.
            Thread.sleep(50)
            idle()
            // Checks every id from fx_charge to shot_ump45 inclusive.
            for (id in R.raw.fx_charge..R.raw.shot_ump45) {
                val count = activity.soundPool().getResourcePlaybacks(id).size
                if (count > (played[id] ?: 0)) device += "sound " + app.resources.getResourceEntryName(id)
                played[id] = count
            }
            val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
            // Reports the vibrator's recorded milliseconds, then resets the shadow so the next
            // report shows only a new vibration.
            if (vibrator.milliseconds > 0) device += "vibration ${vibrator.milliseconds} ms"
            ShadowVibrator.reset()
            // Only the latest toast's text is printed, even if several toasts appeared since the
            // last report.
            if (ShadowToast.shownToastCount() > toasts) device += "toast " + ShadowToast.getTextOfLatestToast()
            toasts = ShadowToast.shownToastCount()
            val at = IntArray(2)
            val layers = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            // The last shown child of the layer group is the topmost layer, and only views inside
            // it are listed; last() throws if no layer is shown.
            val top = (0 until layers.childCount).map(layers::getChildAt).last(View::isShown)
            // Views are ordered in rows by window position using y * 10000 + x; for example, (30,
            // 120) gives 1200030, so higher rows come first and, within a row, left comes before
            // right.
            activity.shown().filter { generateSequence(it) { v -> v.parent as? View }.contains(top) }
                .filter { it.contentDescription != null || (it as? TextView)?.text?.isNotEmpty() == true }
                .sortedBy { it.getLocationInWindow(at); at[1] * 10000 + at[0] }
                .forEach {
                    val text = (it as? TextView)?.text?.toString().orEmpty()
                    val name = it.contentDescription?.toString().orEmpty()
                    val state = (it as? Checkable)?.let { box -> if (box.isChecked) "[on]" else "[off]" }.orEmpty()
                    // Prints the text with newlines as spaces, the spoken name in parentheses
                    // unless it is empty or equal to the text, and the on/off state of checkables.
                    println("  " + listOf(text.replace("\n", " "), if (name.isEmpty() || name == text) "" else "($name)", state).filter(String::isNotEmpty).joinToString(" "))
                }
            device.forEach { println("  * $it") }
            device.clear()
        }
        // Sends five events, a down at x, three moves and an up at toX, 30 ms apart in looper
        // time; for example, x 100 and toX 300 give 100, 150, 200, 250 and 300. Since toX defaults
        // to x, a plain call is a tap.
        fun touch(x: Float, y: Float, toX: Float = x) {
            // All five events share one down time, so the views see them as a single gesture.
            val down = SystemClock.uptimeMillis()
            val root = activity.window.decorView
            (0..4).map { (if (it == 0) MotionEvent.ACTION_DOWN else if (it == 4) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE) to x + (toX - x) * it / 4 }.forEach { (action, at) ->
                root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at, y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
            }
        }
        // The visible rect is where the control shows, mirrored (the next arrow) or not.
        fun center(view: View) = Rect().also { view.getGlobalVisibleRect(it) }.let { it.exactCenterX() to it.exactCenterY() }
        // Prints the mode and the decor view size in pixels before anything is touched.
        println("> start ${System.getProperty("play") ?: "phone"}, ${activity.window.decorView.width} x ${activity.window.decorView.height} px")
        report()
        // readLine returns null at the end of input, which ends the loop and the test.
        for (line in generateSequence(::readLine)) {
            // The first word is the command and the rest of the line is its argument; for example,
            // "tap Start game" gives "tap" and "Start game".
            val (word, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // Blank lines and lines starting with # are skipped with no echo and no report.
            if (word.isEmpty() || word.startsWith("#")) continue
            println("> $line")
            val root = activity.window.decorView
            // A failing command becomes a "not done" line instead of ending the session.
            val result = runCatching {
                when (word) {
                    "tap" -> rest.split(" ").mapNotNull(String::toFloatOrNull).takeIf { it.size == 2 }
                        ?.let { (x, y) -> touch(x, y) } ?: center(runCatching { activity.named(rest) }.getOrElse { error("nothing named $rest on the screen") })
                            .let { (x, y) -> touch(x, y) }
                    "swipe" -> if (rest == "left") touch(root.width * 0.75f, root.height / 2f, root.width * 0.25f)
                        else touch(root.width * 0.25f, root.height / 2f, root.width * 0.75f)
                    "type" -> (activity.currentFocus as? EditText ?: activity.shown().filterIsInstance<EditText>().first()).append(rest)
                    "back" -> listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { activity.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
                    "lift" -> lift()
                    "shake" -> shake()
                    "wait" -> { activity.loadSounds(); hold(rest.toLong()) }
                    "save" -> Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply {
                        // Draws the whole decor view into a bitmap of its own size.
                        root.draw(Canvas(this))
                        File(rest).outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) }
                        device += "saved $rest"
                    }
                    else -> device += "commands: tap NAME | tap X Y | swipe left|right | type TEXT | back | lift | shake | wait MS | save FILE.png"
                }
            }
            result.exceptionOrNull()?.let { device += "not done: ${it.message}" }
            // Once the activity is finishing, the session ends with no further report.
            if (activity.isFinishing) return println("  * finished")
            report()
        }
    }
}

/**
 * Runs the session outside a test task: JUnitCore runs Play, any failure traces are printed, and
 * the exit code is 0 only on success.
 */
fun main() {
    val result = JUnitCore.runClasses(Play::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
