/*
 * Covers what the hotspot and cloud tests leave out by driving single classes. JoystickView is
 * laid out by hand; MjpegView and CloudLink are pointed at a JDK HttpServer that serve() starts on
 * a free loopback port; and a launched app reads telemetry whose age the server controls. The
 * server and any launched activities are closed after each test.
 */
package cn.zenrerel.quickcam

import android.view.MotionEvent
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on that the job tests do not reach: joystick, MJPEG parts, CloudLink, freshness. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private var server: HttpServer? = null

    @After
    fun close() {
        closeApps()
        // stop(0) closes the server without waiting for open exchanges.
        server?.stop(0)
    }

    /** A server on a free loopback port that answers each path with [answer]'s bytes; returns its address. */
    private fun serve(answer: (String) -> ByteArray): String {
        // Port 0 lets the system pick a free port, which is read back from address.port.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex ->
            val body = answer(ex.requestURI.path)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    @Test
    fun joystickMapsToPercentClampedToTheRing() {
        val stick = JoystickView(RuntimeEnvironment.getApplication())
        val sent = mutableListOf<Pair<Int, Int>>()
        var released = false
        stick.listener = { x, y -> sent += x to y }
        stick.onRelease = { released = true }
        stick.layout(0, 0, 300, 200)   // centre (150, 100), radius 84
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 192f, 121f), Triple(MotionEvent.ACTION_MOVE, 990f, 100f),
                Triple(MotionEvent.ACTION_MOVE, 990f, -740f), Triple(MotionEvent.ACTION_UP, 0f, 0f))) {
            stick.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        // DOWN at (192, 121) is 42 right and 21 down of centre: 42/84 gives 50, and -21/84 gives
        // -25 with up positive. (990, 100) clamps to the ring at 100, 0. (990, -740) is 840 right
        // and 840 up, clamped along the diagonal to about 59.4 each, 70.7 percent, so 70 after
        // truncation. ACTION_UP calls onRelease and adds no pair.
        assertEquals(listOf(50 to -25, 100 to 0, 70 to 70), sent)
        assertEquals(true, released)
    }

    @Test
    fun mjpegPartsAreFoundByTheirLengthWhateverTheHeaderCase() {
        val jpeg = java.io.ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, 1), "jpg", it)
        }.toByteArray()
        // A single part with bare LF line ends, an extra header and a lowercase content-length
        // padded with spaces, so the length must be found whatever the header case and spacing.
        val stream = serve { "--b\nX-Frame: 1\ncontent-length:  ${jpeg.size} \n\n".toByteArray() + jpeg }
        val video = launch().findViewById<MjpegView>(R.id.video)
        var frames = 0
        video.onFirstFrame = { frames++ }
        video.start(stream)
        // One frame, counted through onFirstFrame, must arrive and become the drawable.
        waitFor { frames == 1 && video.drawable != null }
        video.stop()
    }

    @Test
    fun cloudLinkFailsOnAnyCodeButZeroAndReadsTelemetryEitherWay() {
        var body = ""
        // serve's lambda reads body on every request, so reassigning body changes what the next
        // call gets.
        prefs.edit().putString("cloud_site", serve { body.toByteArray() }).commit()
        val link = CloudLink(prefs)
        body = """{"code":5,"message":"设备忙"}"""
        // A nonzero code throws with the server's message.
        assertEquals("设备忙", assertThrows(RuntimeException::class.java) { link.command(1, "ZERO") }.message)
        body = """{"data":{}}"""
        // With no code at all the call also throws, with a fixed message.
        assertEquals("请求失败", assertThrows(RuntimeException::class.java) { link.command(1, "ZERO") }.message)

        body = """{"code":0,"data":[{"reported_at":"2026-12-16 10:00:00","data":{"led":1}}]}"""
        val asObject = link.latestTelemetry(1)!!
        assertEquals(1, asObject.getInt("led"))
        // A data object comes back with the row's reported_at copied in as "_reported_at".
        assertEquals("2026-12-16 10:00:00", asObject.getString("_reported_at"))
        body = """{"code":0,"data":[{"reported_at":"","data":"{\"led\":1}"}]}"""
        // data given as a string holding JSON is parsed too.
        assertEquals(1, link.latestTelemetry(1)!!.getInt("led"))
        body = """{"code":0,"data":[{"reported_at":"","data":"led on"}]}"""
        // A string that is not JSON, and an empty list, both give null.
        assertNull(link.latestTelemetry(1))
        body = """{"code":0,"data":[]}"""
        assertNull(link.latestTelemetry(1))
    }

    @Test
    fun telemetryIsFreshUnderTwentySeconds() {
        // Telemetry is dated 15 s old at first, then 25 s, one on each side of the 20-second line.
        var age = 15_000L
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val site = serve { path ->
            (if (path == "/api/device/list") """{"code":0,"data":{"list":[{"id":1,"device_id":"QC-1","status":"online"}]}}"""
            else """{"code":0,"data":[{"reported_at":"${format.format(Date(System.currentTimeMillis() - age))}","data":{}}]}""").toByteArray()
        }
        // The saved token "t" lets the page list devices without a login.
        prefs.edit().putString("cloud_site", site).putString("token_$site", "t").commit()
        val app = launch()
        app.click(R.id.btnCloud)
        waitFor { app.devices().size == 1 }
        app.devices()[0].performClick()
        waitFor { app.text(R.id.tvConn) == "● 云端在线" }
        age = 25_000L
        waitFor { app.text(R.id.tvConn) == "● 数据陈旧" }
        // Stale data does not cost the token.
        assertNotNull(prefs.getString("token_$site", null))
    }
}
