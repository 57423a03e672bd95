/*
 * Drives MainActivity's cloud page and cloud console under Robolectric against the Cloud.java
 * program, which Stub starts once for the whole class. That program's banner supplies the site
 * address that the tests write to "cloud_site". Each test clears the program's log first, so log
 * checks see only its own requests, and every activity it launched is closed afterwards. Most
 * tests go through cloudPage, which stores the site and opens page 1; they then log in as demo,
 * wait for the three listed cars and press one to reach the console. Every wait goes through
 * waitFor, because login, listing and telemetry finish on the app's io threads.
 */
package cn.zenrerel.quickcam

import android.view.MotionEvent
import android.widget.Button
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cloud jobs, against the cloud service's stand-in, which the app reaches as its "cloud_site". */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    companion object {
        lateinit var cloud: Stub
        lateinit var site: String

        @BeforeClass @JvmStatic
        fun startCloud() {
            cloud = Stub("Cloud.java")
            // The site is whatever follows " on " in the first line Cloud.java prints, so the
            // format of that line decides where the app connects.
            site = cloud.banner.substringAfter(" on ")
        }

        @AfterClass @JvmStatic
        fun stopCloud() = cloud.stop()
    }

    @Before
    fun clearLog() = cloud.log.clear()

    @After
    fun close() = closeApps()

    private fun cloudPage(): MainActivity {
        // commit rather than apply, so the site is already stored when launch() builds the
        // activity that reads it.
        prefs.edit().putString("cloud_site", site).commit()
        return launch().apply { click(R.id.btnCloud) }
    }

    /**
     * A button counts as lit when its background was inflated from bg_btn_active, which
     * Robolectric's drawable shadow records as createdFromResId.
     */
    private fun MainActivity.lit(id: Int) = shadowOf(findViewById<Button>(id).background).createdFromResId == R.drawable.bg_btn_active

    /** Logs in as demo and opens the console of the [index]th car in the list. */
    private fun console(index: Int) = cloudPage().apply {
        login("demo", "demo1234")
        waitFor { devices().size == 3 }
        devices()[index].performClick()
    }

    @Test
    fun siteButtonsShowAndSwitchTheSiteAndItsToken() {
        // Launched before any site is stored, so this shows the default CN button lit.
        val fresh = launch()
        fresh.click(R.id.btnCloud)
        assertEquals(1, fresh.page())
        assertTrue(fresh.lit(R.id.btnSiteCn) && !fresh.lit(R.id.btnSiteInt))

        val app = cloudPage()
        app.login("demo", "demo1234")
        waitFor { app.devices().size == 3 }
        app.click(R.id.btnCloudBack)
        app.click(R.id.btnCloud)
        // The login above saved a token, so reopening the page reports a login at once, before the
        // list reload finishes. The stored site, which is not CloudLink.CN, lights the
        // international button.
        assertEquals("已登录，正在加载设备…", app.text(R.id.tvCloudMsg))
        assertTrue(app.lit(R.id.btnSiteInt))
        waitFor { app.text(R.id.tvCloudMsg) == "共 3 台设备" }

        // Switching sites writes CloudLink.CN to prefs at once and moves the highlight, with no
        // login needed.
        app.click(R.id.btnSiteCn)
        assertEquals(CloudLink.CN, prefs.getString("cloud_site", null))
        assertTrue(app.lit(R.id.btnSiteCn) && !app.lit(R.id.btnSiteInt))
        app.click(R.id.btnCloudBack)
        app.click(R.id.btnCloud)
        assertFalse(app.text(R.id.tvCloudMsg).startsWith("已登录"))   // nobody logged in on that site
    }

    @Test
    fun loginChecksItsFieldsAndSavesTheSitesToken() {
        val app = cloudPage()
        // An empty password is refused on the spot with no request, which is why this check needs
        // no waitFor.
        app.login("demo", "")
        assertEquals("请输入账号和密码", app.text(R.id.tvCloudMsg))
        app.login("demo", "wrong")
        waitFor { app.text(R.id.tvCloudMsg) == "登录失败：账号或密码错误" }
        // A refused login leaves no token for the site.
        assertNull(prefs.getString("token_$site", null))
        // Spaces around the account are trimmed, since " demo " logs in as demo.
        app.login(" demo ", "demo1234")
        waitFor { app.text(R.id.tvCloudMsg) == "共 3 台设备" }
        assertNotNull(prefs.getString("token_$site", null))
    }

    @Test
    fun devicesAreListedAndATokenRefusedIsCleared() {
        val app = cloudPage()
        app.login("demo", "demo1234")
        waitFor { app.devices().size == 3 }
        // Each entry is the name, a newline, then the id, online state and firmware joined by " ·
        // ". The second car shows its id in place of a name.
        assertEquals(
            listOf("客厅小车\nQC-7F3A21 · 在线 · v2026.12.03-02", "QC-2B9C04\nQC-2B9C04 · 离线 · v2026.11.20-01",
                "车库小车\nQC-51D0E8 · 离线 · v2026.11.20-01"),
            app.devices().map { it.text.toString() })
        // A second login replaces the token, and the nocar account's list comes back empty with a
        // message saying so.
        app.login("nocar", "nocar1234")
        waitFor { app.text(R.id.tvCloudMsg).startsWith("账号下暂无设备") }
        assertTrue(app.devices().isEmpty())

        // A token the server refuses makes loading fail and is removed from prefs, so the user
        // must log in again.
        prefs.edit().putString("token_$site", "expired").commit()
        val stale = cloudPage()
        waitFor { stale.text(R.id.tvCloudMsg) == "加载失败：登录已失效，请重新登录" }
        assertNull(prefs.getString("token_$site", null))
    }

    @Test
    fun cloudConsoleShowsTelemetryFreshStaleOrNone() {
        val app = console(0)
        assertEquals("云端 · 客厅小车", app.text(R.id.tvMode))
        // In cloud mode, snapshot and setup are disabled and dimmed to alpha 0.4.
        for (id in listOf(R.id.btnSnap, R.id.btnSetup)) {
            assertFalse(app.findViewById<Button>(id).isEnabled)
            assertEquals(0.4f, app.findViewById<Button>(id).alpha)
        }
        waitFor { app.text(R.id.tvConn) == "● 云端在线" }
        assertTrue(app.text(R.id.tvStatus).startsWith("固件 v2026.12.03-02 · 信号 -58dBm · 左轮 0 右轮 0 · 上报 "))

        // Cars 1 and 2 end in the stale and no-telemetry states. Waiting until the text is no
        // longer "connecting" avoids reading it before the first poll answers.
        assertEquals("● 数据陈旧", console(1).let { waitFor { it.text(R.id.tvConn) != "● 连接中" }; it.text(R.id.tvConn) })
        assertEquals("● 无遥测", console(2).let { waitFor { it.text(R.id.tvConn) != "● 连接中" }; it.text(R.id.tvConn) })
    }

    @Test
    fun driveStopAndLightReachTheCarAsCommands() {
        val app = console(0)
        app.stick(MotionEvent.ACTION_DOWN)
        // The stick, held half right and half up, reaches the server for device 7 as left=100
        // right=0.
        waitFor { "device 7 led=0 left=100 right=0" in cloud.log }
        app.stick(MotionEvent.ACTION_UP)
        waitFor { "device 7 led=0 left=0 right=0" in cloud.log }
        app.click(R.id.btnLed)
        waitFor { "device 7 led=1 left=0 right=0" in cloud.log }
        // Only telemetry polls that come after the light command count, so the reply checked below
        // reflects the light being on. The sleep and idle let that reply reach the main thread.
        val polls = cloud.log.size
        waitFor { cloud.log.drop(polls).any { it.startsWith("/api/device/telemetry") } }
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("车灯·开", app.text(R.id.btnLed))
        app.click(R.id.btnStop)
        assertEquals("已急停", ShadowToast.getTextOfLatestToast())
        // The count covers the whole test's log, so a ZERO command sent before the stop counts
        // among the two.
        waitFor { cloud.log.count { it.endsWith("\"command\":\"ZERO\"} as demo") } == 2 }
        app.click(R.id.btnSnap)
        assertEquals("云端模式暂不支持拍照，请用热点直连", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutForgetsThatSitesTokenOnly() {
        prefs.edit().putString("cloud_site", site).putString("token_${CloudLink.CN}", "other").commit()
        // CloudLink is used directly here. Its login runs on the test thread and stores the token
        // under "token_" plus the current site.
        val link = CloudLink(prefs)
        link.login("demo", "demo1234")
        assertTrue(link.isLoggedIn)
        link.logout()
        assertFalse(link.isLoggedIn)
        assertNull(prefs.getString("token_$site", null))
        assertEquals("other", prefs.getString("token_${CloudLink.CN}", null))
    }
}
