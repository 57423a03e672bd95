/*
 * Checks that the app opens on the home page with its three entry buttons shown, and that manual
 * entry with no Wi-Fi stays on home with a message.
 */
package cn.zenrerel.quickcam

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnHomeAndManualEntryWithoutWifiSaysSo() {
        val app = launch()
        assertEquals(0, app.page())
        for (id in listOf(R.id.btnApConnect, R.id.btnApManual, R.id.btnCloud)) {
            assertTrue(app.findViewById<View>(id).isShown)
        }
        app.click(R.id.btnApManual)
        // launch() clears every network, so no Wi-Fi is found.
        assertTrue(app.text(R.id.tvHomeMsg).startsWith("未检测到已连接的 WiFi"))
        assertEquals(0, app.page())
    }
}
