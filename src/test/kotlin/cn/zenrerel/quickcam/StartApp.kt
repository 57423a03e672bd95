/*
 * Runs the whole app by hand through JUnit. It starts Car.java and Cloud.java, points the app at
 * the cloud, and steps through the console, setup, home, cloud login and a cloud console. show()
 * lets the app run for a few seconds at each step, then print() walks the shown page's view tree
 * and prints every visible text and video frame size. The finally block closes the activity and
 * both programs even when a step throws.
 */
package cn.zenrerel.quickcam

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test (its name keeps it out of the test run): `mvn -B test -Dtest=StartApp` starts the
 * car's and the cloud's stand-ins from stubs/, points the app at them, launches MainActivity under
 * Robolectric and goes through the hotspot console, the car's setup and the cloud, printing each page.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val car = Stub("Car.java", "127.0.0.2")
        val cloud = Stub("Cloud.java")
        try {
            prefs.edit().putString("cloud_site", cloud.banner.substringAfter(" on ")).commit()
            val app = launch()
            show(app, 0)
            app.joinWifi("127.0.0.2", "zenrerel_quick")
            app.click(R.id.btnApManual)
            show(app, 4)
            app.click(R.id.btnSetup)
            show(app, 1)
            // Two backs: setup to console, then console to home.
            app.onBackPressed()
            app.onBackPressed()
            app.click(R.id.btnCloud)
            app.login("demo", "demo1234")
            show(app, 2)
            app.devices()[0].performClick()
            show(app, 3)
        } finally {
            closeApps()
            car.stop()
            cloud.stop()
        }
    }

    /** Lets the app run for [seconds], then prints the texts that the page on show holds. */
    private fun show(app: MainActivity, seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        // The time limit is one second longer than the pause, so waiting out the pause never times
        // out; a pause of 0 returns after one check.
        waitFor(seconds + 1) { System.currentTimeMillis() >= end }
        println("— page ${app.page()} —")
        print(app, app.findViewById<ViewFlipper>(R.id.flipper).currentView)
    }

    private fun print(app: MainActivity, view: View) {
        // Hidden views are skipped together with all their children.
        if (!view.isShown) return
        val name = if (view.id == View.NO_ID) "" else app.resources.getResourceEntryName(view.id)
        // Buttons are TextViews, so their labels print too.
        if (view is TextView && view.text.isNotEmpty()) println("$name: ${view.text}".trim())
        if (view is MjpegView) println("$name: " + (view.drawable?.let { "frame ${it.intrinsicWidth}x${it.intrinsicHeight}" } ?: "no frame"))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(app, view.getChildAt(i))
    }
}
