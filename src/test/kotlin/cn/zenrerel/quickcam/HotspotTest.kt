/*
 * Drives the hotspot path of MainActivity under Robolectric against Car.java, which runs once for
 * the class on CAR, so the app reaches it as the gateway that joinWifi sets. console() launches
 * the app, joins a network with the expected SSID and presses manual entry to reach the console on
 * page 2. Tests that use NOBODY get a gateway where nothing listens, to reach the error paths. The
 * car's log is cleared before each test and holds one line per request: the path and the decoded
 * query as a sorted map, so received() matches exact lines such as "/drive {x=50, y=50}".
 * Activities are closed after each test.
 */
package cn.zenrerel.quickcam

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.ContentUris
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The hotspot jobs, against the car's stand-in, which the phone reaches as its Wi-Fi gateway. */
@RunWith(RobolectricTestRunner::class)
class HotspotTest {
    companion object {
        const val CAR = "127.0.0.2"
        const val NOBODY = "127.0.0.3"   // no car answers here
        lateinit var car: Stub

        @BeforeClass @JvmStatic
        fun startCar() { car = Stub("Car.java", CAR) }

        @AfterClass @JvmStatic
        fun stopCar() = car.stop()
    }

    @Before
    fun clearLog() = car.log.clear()

    @After
    fun close() = closeApps()

    private fun console(gateway: String = CAR) =
        launch().apply { joinWifi(gateway, "zenrerel_quick"); click(R.id.btnApManual) }

    /**
     * Matches an exact line anywhere in this test's log, including one logged earlier.
     */
    private fun received(request: String) = waitFor { request in car.log }

    /**
     * Only the latest toast is checked; no toast yet counts as a miss.
     */
    private fun toasted(prefix: String) = waitFor { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    @Test
    fun autoConnectAsksLocationThenJoinsTheHotspot() {
        val app = launch()
        app.click(R.id.btnApConnect)
        // Pressing connect without location permission asks for exactly that one permission.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(app).lastRequestedPermission.requestedPermissions.single())
        // Robolectric shows no dialog, so the answer is delivered by calling
        // onRequestPermissionsResult directly with request code 100.
        app.onRequestPermissionsResult(100, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        assertTrue(app.text(R.id.tvHomeMsg).startsWith("需要定位权限"))

        shadowOf(app.application).grantPermissions(ACCESS_FINE_LOCATION)
        app.onRequestPermissionsResult(100, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_GRANTED))
        assertTrue(app.text(R.id.tvHomeMsg).startsWith("正在请求连接 zenrerel_quick"))
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The app's network request is answered through its callback; single() also shows that
        // exactly one request is registered.
        cm.networkCallbacks.single().onAvailable(app.joinWifi(CAR))
        waitFor { app.page() == 2 && app.text(R.id.tvConn) == "● 直连在线" }

        app.click(R.id.btnCtrlBack)
        app.click(R.id.btnApConnect)
        // single() passing again shows that leaving the console dropped the first request's
        // callback. onUnavailable returns to home with a message.
        cm.networkCallbacks.single().onUnavailable()
        waitFor { app.text(R.id.tvHomeMsg).startsWith("未连上热点") }
        assertEquals(0, app.page())
    }

    @Test
    fun manualEntryRefusesAnotherSsid() {
        val app = launch()
        // The gateway is right but the SSID is not the hotspot's, so manual entry stays on home
        // and names the current network.
        app.joinWifi(CAR, "HomeNet")
        app.click(R.id.btnApManual)
        assertTrue(app.text(R.id.tvHomeMsg).startsWith("当前 WiFi 是「HomeNet」"))
        assertEquals(0, app.page())
        app.joinWifi(CAR, "zenrerel_quick")
        app.click(R.id.btnApManual)
        assertEquals(2, app.page())
        assertEquals("热点直连 · zenrerel_quick", app.text(R.id.tvMode))
    }

    @Test
    fun statusIsPolledEveryTwoSeconds() {
        val app = console()
        waitFor { app.text(R.id.tvConn) == "● 直连在线" }
        assertTrue(app.text(R.id.tvStatus).startsWith("固件 v2026.12.03-02 · 信号 "))
        // At least two /status requests arrive within the 10-second wait.
        waitFor { car.log.count { it.startsWith("/status") } >= 2 }
        val lost = console(NOBODY)
        // Nothing answers on NOBODY, so the poll fails and the connection text shows the error
        // state.
        waitFor { lost.text(R.id.tvConn) == "● 连接异常" }
    }

    @Test
    fun videoShowsFramesAndTheirRate() {
        val app = console()
        // The hint hides once the first frame is shown.
        waitFor { app.findViewById<View>(R.id.tvVideoHint).visibility == View.GONE }
        // The pattern allows no leading zero, so the rate shown is at least 1 fps.
        waitFor { Regex("画面 [1-9][0-9]*fps").containsMatchIn(app.text(R.id.tvStatus)) }
        // Starting the stream again ends the first one, whose thread was blocked in a read.
        app.findViewById<MjpegView>(R.id.video).start("http://$CAR:81/")
        // The car logs a second open and one close.
        waitFor { car.log.count { it == "MJPEG stream opened" } == 2 && "MJPEG stream closed" in car.log }
    }

    @Test
    fun joystickDrivesWhileHeldAndStopsOnRelease() {
        val app = console()
        app.stick(MotionEvent.ACTION_DOWN)
        // The stick, held half right and half up, arrives as x=50, y=50.
        received("/drive {x=50, y=50}")
        // Advancing the main clock 200 ms fires the repeating tick once, which sends a second
        // /drive with the same values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor { car.log.count { it == "/drive {x=50, y=50}" } == 2 }
        app.stick(MotionEvent.ACTION_UP)
        received("/stop {}")
        // Another 400 ms of clock plus 200 ms of real time would allow more ticks, so a count
        // still at 2 shows that the release ended the repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Thread.sleep(200)
        assertEquals(2, car.log.count { it.startsWith("/drive") })
        // Closing the screen while the stick is held ends the 200 ms tick with it.
        app.stick(MotionEvent.ACTION_DOWN)
        closeApps()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun emergencyStop() {
        val app = console()
        app.click(R.id.btnStop)
        // The toast shows at once, before the request reaches the car.
        assertEquals("已急停", ShadowToast.getTextOfLatestToast())
        received("/stop {}")
    }

    @Test
    fun lightIsSentAndFollowsTheCar() {
        val app = console()
        app.click(R.id.btnLed)
        // The label changes at once, before the car confirms.
        assertEquals("车灯·开", app.text(R.id.btnLed))
        received("/led {on=1}")
        URL("http://$CAR/led?on=0").readText()   // the light is switched off at the car itself
        // The status poll reports the light off, and the label follows the car rather than the
        // last press.
        waitFor { app.text(R.id.btnLed) == "车灯" }
    }

    @Test
    fun snapshotSavesTheCarsJpegToPictures() {
        val app = console()
        app.click(R.id.btnSnap)
        toasted("已保存到相册 Pictures/ZENREREL/IMG_")
        // The newest row in the images collection is taken as the one just saved.
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH)
        val (id, path) = app.contentResolver.query(images, columns, null, null, null)!!.use {
            assertTrue(it.moveToLast())
            it.getLong(0) to it.getString(1)
        }
        // The trailing slash is trimmed, so the check holds whether or not RELATIVE_PATH ends with
        // one.
        assertEquals("Pictures/ZENREREL", path.trimEnd('/'))
        val jpeg = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes() }
        assertArrayEquals(byteArrayOf(-1, -40), jpeg.copyOf(2))   // a JPEG's start

        // Against NOBODY the snapshot request fails and a failure toast appears.
        console(NOBODY).click(R.id.btnSnap)
        toasted("拍照失败：")
    }

    @Test
    fun leavingStopsTheCarPollsVideoAndBinding() {
        val app = console()
        received("MJPEG stream opened")
        app.click(R.id.btnCtrlBack)
        assertEquals(0, app.page())
        // Leaving clears the process-wide network binding.
        assertNull(app.getSystemService(ConnectivityManager::class.java).boundNetworkForProcess)
        received("/stop {}")
        received("MJPEG stream closed")
        val polls = car.log.count { it.startsWith("/status") }
        // 2.5 s is longer than the two-second poll, so an unchanged /status count shows that
        // polling has stopped.
        Thread.sleep(2500)
        assertEquals(polls, car.log.count { it.startsWith("/status") })
    }

    @Test
    fun deviceInfoShowsTheNetworkThenTheCar() {
        val app = console()
        app.click(R.id.btnSetup)
        assertEquals(3, app.page())
        waitFor { app.text(R.id.tvDevInfo).contains("设备号") }
        val info = app.text(R.id.tvDevInfo).lines()
        assertEquals("网络：SSID zenrerel_quick · 网关 $CAR · 本机 127.0.0.9", info[0])
        // The next three lines come from the car's /status: dev, pair, and fw together with
        // bound=false.
        assertEquals(listOf("设备号：QC-7F3A21", "配对码：482913", "固件：v2026.12.03-02 · 未绑定"), info.subList(1, 4))

        val lost = console(NOBODY)
        lost.click(R.id.btnSetup)
        waitFor { lost.text(R.id.tvDevInfo).contains("设备信息读取失败") }
        // When the car does not answer, the network line is still shown, followed by the failure
        // text.
        assertTrue(lost.text(R.id.tvDevInfo).startsWith("网络：SSID zenrerel_quick · 网关 $NOBODY"))
    }

    @Test
    fun carWifiIsSavedWithBothValuesWhole() {
        val app = console()
        app.click(R.id.btnSetup)
        app.click(R.id.btnSaveWifi)
        // An empty SSID is refused at once with a message.
        assertEquals("请输入 WiFi 名称", app.text(R.id.tvSetupMsg))
        app.findViewById<EditText>(R.id.etSsid).setText(" my home & net ")
        app.findViewById<EditText>(R.id.etWifiPwd).setText("p=w d&1")
        app.click(R.id.btnSaveWifi)
        // The SSID arrives trimmed but the password keeps its spaces, '=' and '&', so both travel
        // encoded. The car's sorted map prints pwd before ssid.
        received("/savewifi {pwd=p=w d&1, ssid=my home & net}")
        waitFor { app.text(R.id.tvSetupMsg).startsWith("已保存，小车正在连接 my home & net") }
    }

    @Test
    fun carSiteIsSentAndAnsweredEitherWay() {
        val app = console()
        app.click(R.id.btnSetup)
        app.click(R.id.btnCarSiteInt)
        received("/savesite {site=int}")
        waitFor { app.text(R.id.tvSetupMsg).startsWith("已切换到国际站") }

        val lost = console(NOBODY)
        lost.click(R.id.btnSetup)
        lost.click(R.id.btnCarSiteCn)
        // With no answer from NOBODY, the page still reports that the command was sent, so both
        // outcomes leave a message.
        waitFor { lost.text(R.id.tvSetupMsg).startsWith("指令已下发") }
    }

    @Test
    fun backStepsOutPageByPage() {
        val app = console()
        app.click(R.id.btnSetup)
        // Back from setup goes to the console; back again goes home and stops the car.
        app.onBackPressed()
        assertEquals(2, app.page())
        app.onBackPressed()
        assertEquals(0, app.page())
        received("/stop {}")
        app.click(R.id.btnCloud)
        // Back from the cloud page goes home, and back on home finishes the activity.
        app.onBackPressed()
        assertEquals(0, app.page())
        app.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun commandErrorsToastAtMostEveryThreeSeconds() {
        val app = console(NOBODY)
        // Waiting for the status poll to fail first makes the next failure the command's own.
        waitFor { app.text(R.id.tvConn) == "● 连接异常" }
        app.click(R.id.btnStop)
        waitFor { app.text(R.id.tvConn) == "● 指令异常" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("指令发送失败："))
        app.click(R.id.btnStop)
        // A second failure within three seconds is not toasted, so after 500 ms the latest toast
        // is still the stop's own.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已急停", ShadowToast.getTextOfLatestToast())
        // 500 plus 2600 ms puts this press more than 3 s after the first failure, so its failure
        // is toasted again.
        Thread.sleep(2600)
        app.click(R.id.btnStop)
        toasted("指令发送失败：")
    }
}
