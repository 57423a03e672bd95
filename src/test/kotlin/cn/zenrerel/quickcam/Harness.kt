/*
 * Shared helpers for the Robolectric tests. launch() builds MainActivity and records its
 * controller, so closeApps() can pause, stop and destroy it after each test. The view helpers read
 * texts, press buttons and fill the login form by id. waitFor is the one way the tests wait: it
 * pumps the main looper while the app's background threads work. joinWifi fakes a connected Wi-Fi
 * network through ConnectivityManager and WifiManager shadows, and Stub runs a program from stubs/
 * in a separate JVM, keeping its printed lines for checks.
 */
package cn.zenrerel.quickcam

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

// Helpers for the tests: the app as the phone starts it, its views, and the phone's own part (Wi-Fi),
// which is Robolectric's and set only through its shadows.

private val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity on a phone with no network at all (Robolectric's default has one, with no gateway). */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get()
    .also { shadowOf(it.getSystemService(ConnectivityManager::class.java)).clearAllNetworks() }

/** Destroys what launch() started, which ends their polls, video and io threads. */
fun closeApps() {
    // Controllers go through pause, stop and destroy in lifecycle order. Clearing the list keeps a
    // later call from running them again.
    started.forEach { it.pause().stop().destroy() }
    started.clear()
}

/** The app's own preferences, where it keeps the cloud site ("cloud_site") and each site's token. */
val prefs: SharedPreferences
    get() = RuntimeEnvironment.getApplication().getSharedPreferences("quickcam", Context.MODE_PRIVATE)

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

/**
 * The index of the ViewFlipper's shown child: the tests treat 0 as home, 1 as the cloud page, 2 as
 * the console and 3 as setup.
 */
fun MainActivity.page() = findViewById<android.widget.ViewFlipper>(R.id.flipper).displayedChild

/** The cloud page's cars, one button each. */
fun MainActivity.devices(): List<Button> {
    val list = findViewById<LinearLayout>(R.id.deviceList)
    // Every child is cast to Button, so any other kind of view in deviceList would throw
    // ClassCastException.
    return (0 until list.childCount).map { list.getChildAt(it) as Button }
}

/** Fills in the cloud page's account and password and presses login. */
fun MainActivity.login(account: String, password: String) {
    findViewById<TextView>(R.id.etAccount).text = account
    findViewById<TextView>(R.id.etPassword).text = password
    click(R.id.btnLogin)
}

/** Runs the main looper until [ok] holds, while the app's io threads talk to the stand-ins. */
fun waitFor(seconds: Int = 10, ok: () -> Boolean) {
    // The deadline is in wall-clock time; the default 10 seconds gives 10,000 ms.
    val end = System.currentTimeMillis() + seconds * 1000L
    // The condition is checked before any looper work, so one that already holds returns at once.
    // Missing the deadline throws IllegalStateException "timed out".
    while (!ok()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // idle() runs whatever the io threads have posted to the main thread, and the 20 ms sleep
        // gives those threads time to progress between checks.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Presses the joystick half way right and half way up (x=50, y=50), or with ACTION_UP lets it go. */
fun MainActivity.stick(action: Int) {
    val stick = findViewById<JoystickView>(R.id.joystick)
    // Idling first lets any pending layout run, so width and height are real.
    shadowOf(Looper.getMainLooper()).idle()
    // For a 300x200 view: the smaller side 200, halved to 100, less 16 gives the ring radius 84,
    // and half of that is a push of 42. The touch lands at (192, 58); ACTION_UP uses the centre.
    val push = if (action == MotionEvent.ACTION_UP) 0f else (minOf(stick.width, stick.height) / 2f - 16f) / 2
    stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, stick.width / 2f + push, stick.height / 2f - push, 0))
}

/** Puts the phone on a Wi-Fi network whose gateway is [gateway]; WifiManager reports [ssid]. */
fun MainActivity.joinWifi(gateway: String, ssid: String? = null): Network {
    val cm = getSystemService(ConnectivityManager::class.java)
    val net = ShadowNetwork.newInstance(42)
    val info = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    shadowOf(cm).addNetwork(net, info)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(cm).setNetworkCapabilities(net, caps)
    val lp = LinkProperties()
    lp.interfaceName = "wlan0"
    // The phone's own address, which the setup page shows as the local address.
    lp.addLinkAddress(LinkAddress("127.0.0.9/8"))
    // The default route through the gateway is where the app finds the gateway address.
    lp.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName(gateway), "wlan0"))
    shadowOf(cm).setLinkProperties(net, lp)
    // Without an ssid, WifiManager's connection info is left as it was.
    if (ssid != null) {
        val wifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(wifiInfo).setSSID(ssid)
        shadowOf(getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
    }
    return net
}

/** A stand-in from stubs/, run as its own program: its first line is [banner], the rest gather in [log]. */
class Stub(file: String, vararg args: String) {
    val log = CopyOnWriteArrayList<String>()
    var banner = ""
    /**
     * Runs java from the test JVM's own java.home on a source file under stubs/, a path relative
     * to the working directory. stderr is merged into the stream read below.
     */
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/$file", *args)
        .redirectErrorStream(true).start()

    init {
        val ready = CountDownLatch(1)
        thread(isDaemon = true) {
            // The first line goes to banner and releases the latch; every later line is appended
            // to log. log is a copy-on-write list because this thread writes to it while the test
            // thread reads.
            process.inputStream.bufferedReader().forEachLine { if (ready.count == 0L) log.add(it) else { banner = it; ready.countDown() } }
        }
        // Waits up to 60 seconds for the first line. A program that prints nothing, or has already
        // exited, makes construction fail with IllegalStateException.
        check(ready.await(60, TimeUnit.SECONDS) && process.isAlive) { "$file did not start" }
    }

    /**
     * Waiting for exit after destroy makes sure the process is gone before the next class starts
     * its own.
     */
    fun stop() { process.destroy(); process.waitFor() }
}
