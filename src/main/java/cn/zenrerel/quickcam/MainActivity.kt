/*
 * Runs the whole car-control client in one activity, switching a ViewFlipper between home, cloud
 * login and device list, control console and Wi-Fi setup screens. Every command goes either to the
 * hotspot link or to the cloud link, chosen by the mode string set in enterControl. Network calls
 * run on a single-thread executor and post their results back through the main-thread handler. A
 * separate scheduled executor polls status every two seconds while the console is shown. Joystick
 * motion is merged into a single pending command so that only the latest position is sent.
 */
package cn.zenrerel.quickcam

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * QuickCam —— 极简小车控制端（热点/云端双模）。
 *
 * 一页四屏（ViewFlipper）：首页 → 云端 → 控制台 → 配网。
 */
class MainActivity : Activity() {

    /**
     * UI updates from background work are posted through this handler, because views may only be
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs all commands, logins and saves in the order they were submitted, so a
     * stop queued after a drive is never sent before it.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from io so that a slow status request never delays drive or stop commands.
     */
    private val poller = Executors.newSingleThreadScheduledExecutor()

    private lateinit var ap: ApLink
    private lateinit var cloud: CloudLink
    private lateinit var wifi: WifiBind
    /**
     * Holds the current status-poll task; startPolling and leaveControl cancel it, so at most one
     * poll loop runs at a time.
     */
    private var pollFuture: ScheduledFuture<*>? = null

    // 屏
    private lateinit var flipper: ViewFlipper
    private lateinit var tvHomeMsg: TextView
    private lateinit var tvCloudMsg: TextView
    private lateinit var deviceList: LinearLayout
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnSiteCn: Button
    private lateinit var btnSiteInt: Button
    // 控制台
    private lateinit var tvMode: TextView
    private lateinit var tvConn: TextView
    private lateinit var tvStatus: TextView
    private lateinit var tvVideoHint: TextView
    private lateinit var video: MjpegView
    private lateinit var joystick: JoystickView
    private lateinit var btnStop: Button
    private lateinit var btnLed: Button
    private lateinit var btnSnap: Button
    // 配网
    private lateinit var etSsid: EditText
    private lateinit var etWifiPwd: EditText
    private lateinit var tvSetupMsg: TextView
    // 设备信息/配网诊断屏（仅热点直连时可用）
    private lateinit var tvDevInfo: TextView
    private lateinit var btnSetup: Button

    /**
     * Read on both threads to decide whether a command goes to ap or to cloud; any value other
     * than "ap" is treated as cloud.
     */
    private var mode = "ap"          // ap | cloud
    /**
     * Server-side numeric id taken from the device list; used as the target of every cloud command
     * and telemetry request.
     */
    private var cloudId = 0
    private var cloudLabel = ""
    private var ledOn = false
    private var fps = 0
    /**
     * Time of the last error toast, in epoch milliseconds; cmdError shows at most one toast every
     * 3 seconds.
     */
    private var lastCmdErrAt = 0L    // 节流指令错误弹 Toast

    // === 差速摇杆门控 ===
    private var driveTick: Runnable? = null
    /**
     * Holds only the newest (x, y) that has not been sent yet; a newer value replaces an older
     * one, so stale joystick positions are dropped instead of queued.
     */
    private val pendingDrive = AtomicReference<Pair<Int, Int>?>(null)
    /**
     * True while a flush loop is queued or running on io; this keeps a second loop from being
     * started at the same time.
     */
    private val driveBusy = AtomicBoolean(false)
    @Volatile private var jx = 0
    @Volatile private var jy = 0
    @Volatile private var joystickActive = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ap = ApLink()
        cloud = CloudLink(getSharedPreferences("quickcam", MODE_PRIVATE))
        wifi = WifiBind(this)

        flipper = findViewById(R.id.flipper)
        tvHomeMsg = findViewById(R.id.tvHomeMsg)
        tvCloudMsg = findViewById(R.id.tvCloudMsg)
        deviceList = findViewById(R.id.deviceList)
        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        btnSiteCn = findViewById(R.id.btnSiteCn)
        btnSiteInt = findViewById(R.id.btnSiteInt)
        tvMode = findViewById(R.id.tvMode)
        tvConn = findViewById(R.id.tvConn)
        tvStatus = findViewById(R.id.tvStatus)
        tvVideoHint = findViewById(R.id.tvVideoHint)
        video = findViewById(R.id.video)
        joystick = findViewById(R.id.joystick)
        btnStop = findViewById(R.id.btnStop)
        btnLed = findViewById(R.id.btnLed)
        btnSnap = findViewById(R.id.btnSnap)
        btnSetup = findViewById(R.id.btnSetup)
        tvDevInfo = findViewById(R.id.tvDevInfo)
        etSsid = findViewById(R.id.etSsid)
        etWifiPwd = findViewById(R.id.etWifiPwd)
        tvSetupMsg = findViewById(R.id.tvSetupMsg)

        // —— 首页 ——
        findViewById<Button>(R.id.btnApConnect).setOnClickListener {
            // 自动连接热点需要定位权限，没有则先申请
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 100 is checked again in onRequestPermissionsResult to resume the
                // connection.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
            } else {
                startApConnect()
            }
        }
        findViewById<Button>(R.id.btnApManual).setOnClickListener {
            // 已手动在系统设置连上热点时直接进入控制台
            if (wifi.bindExistingWifi()) {
                val s = wifi.currentSsid()
                // A null SSID, when it cannot be read, is let through, so only a known, different
                // network is refused.
                if (s != null && s != "zenrerel_quick") {
                    tvHomeMsg.text = "当前 WiFi 是「$s」，不是小车热点 zenrerel_quick；请先在系统设置切换后再进入"
                } else {
                    enterControl("ap")
                }
            } else {
                tvHomeMsg.text = "未检测到已连接的 WiFi：请先在系统设置连接 zenrerel_quick（密码 12345678）"
            }
        }

        findViewById<Button>(R.id.btnCloud).setOnClickListener {
            flipper.displayedChild = 1
            refreshSiteButtons()
            // With a saved session the list is fetched straight away, so no second login is
            // needed.
            if (cloud.isLoggedIn) { tvCloudMsg.text = "已登录，正在加载设备…"; loadDevices() }
        }
        findViewById<Button>(R.id.btnCloudBack).setOnClickListener { flipper.displayedChild = 0 }

        // —— 站点切换 ——
        btnSiteCn.setOnClickListener { cloud.baseUrl = CloudLink.CN; refreshSiteButtons() }
        btnSiteInt.setOnClickListener { cloud.baseUrl = CloudLink.INT; refreshSiteButtons() }

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val a = etAccount.text.toString().trim()
            val p = etPassword.text.toString()
            if (a.isEmpty() || p.isEmpty()) { tvCloudMsg.text = "请输入账号和密码"; return@setOnClickListener }
            tvCloudMsg.text = "登录中…"
            io.execute {
                // Login runs on io; both outcomes are posted to main, and the device list loads
                // only after login has succeeded.
                try { cloud.login(a, p); main.post { tvCloudMsg.text = "登录成功，加载设备…"; loadDevices() } }
                catch (e: Exception) { main.post { tvCloudMsg.text = "登录失败：${e.message}" } }
            }
        }

        // —— 控制台 ——
        findViewById<Button>(R.id.btnCtrlBack).setOnClickListener { leaveControl() }
        // 差速摇杆：200ms保活 + 松手即停车
        joystick.listener = { x, y ->
            jx = x; jy = y
            if (!joystickActive) { joystickActive = true; sendDrive(); startDriveTick() }
        }
        // Stop the tick before sending the stop, so that no keep-alive drive can follow the stop
        // command.
        joystick.onRelease = {
            joystickActive = false
            stopDriveTick()
            sendStop()
        }
        btnStop.setOnClickListener { sendStop(); toast("已急停") }
        btnLed.setOnClickListener {
            ledOn = !ledOn; renderLed()
            // The LED state is flipped in the UI before the request, and failures are ignored; the
            // next status poll overwrites ledOn with the state the device reports.
            io.execute { runCatching { if (mode == "ap") ap.led(ledOn) else cloud.command(cloudId, "LED|${if (ledOn) 1 else 0}") } }
        }
        btnSnap.setOnClickListener { takeSnap() }
        btnSetup.setOnClickListener { flipper.displayedChild = 3; tvSetupMsg.text = ""; loadDevInfo() }

        // —— 配网 ——
        findViewById<Button>(R.id.btnSetupBack).setOnClickListener { flipper.displayedChild = 2 }
        findViewById<Button>(R.id.btnSaveWifi).setOnClickListener {
            val ssid = etSsid.text.toString().trim()
            val pwd = etWifiPwd.text.toString()
            if (ssid.isEmpty()) { tvSetupMsg.text = "请输入 WiFi 名称"; return@setOnClickListener }
            tvSetupMsg.text = "保存中…"
            io.execute {
                try {
                    ap.saveWifi(ssid, pwd)
                    main.post { tvSetupMsg.text = "已保存，小车正在连接 $ssid …稍后可在云端页绑定" }
                } catch (e: Exception) { main.post { tvSetupMsg.text = "保存失败：${e.message}" } }
            }
        }
        // —— 小车站点切换（重启后生效）——
        findViewById<Button>(R.id.btnCarSiteCn).setOnClickListener { switchCarSite(true) }
        findViewById<Button>(R.id.btnCarSiteInt).setOnClickListener { switchCarSite(false) }

        // The hint stays visible until the stream shows its first frame; the fps count is only
        // shown in the next hotspot status line.
        video.onFirstFrame = { tvVideoHint.visibility = View.GONE }
        video.onStats = { f -> fps = f }
    }

    // ---------- 首页：进入（自动连接热点） ----------

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only result 100 is handled; it only checks the first grant, since a single permission
        // was requested.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startApConnect()
            } else {
                tvHomeMsg.text = "需要定位权限才能自动连接热点；也可手动连 zenrerel_quick 后选“已进入”"
            }
        }
    }

    private fun startApConnect() {
        tvHomeMsg.text = "正在请求连接 zenrerel_quick…请在系统弹窗中确认连接"
        // Takes two callbacks, one for success and one for failure with a message; the success
        // path clears the message and opens the console in ap mode.
        wifi.connect(
            {
                tvHomeMsg.text = ""
                enterControl("ap")
            },
            { msg -> tvHomeMsg.text = msg }
        )
    }

    /**
     * The button for the active base URL gets the active background, so exactly one of the two is
     * shown as selected.
     */
    private fun refreshSiteButtons() {
        val cn = cloud.baseUrl == CloudLink.CN
        btnSiteCn.setBackgroundResource(if (cn) R.drawable.bg_btn_active else R.drawable.bg_btn)
        btnSiteInt.setBackgroundResource(if (cn) R.drawable.bg_btn else R.drawable.bg_btn_active)
    }

    // ---------- 云端：设备列表 ----------

    private fun loadDevices() {
        // Fetches a JSON array of devices on io, then rebuilds the list on main; removeAllViews
        // first keeps repeated loads from adding duplicate buttons.
        io.execute {
            try {
                val list = cloud.devices()
                main.post {
                    deviceList.removeAllViews()
                    if (list.length() == 0) {
                        tvCloudMsg.text = "账号下暂无设备：先用热点直连配网，再到控制台绑定"
                        return@post
                    }
                    tvCloudMsg.text = "共 ${list.length()} 台设备"
                    for (i in 0 until list.length()) {
                        val d = list.getJSONObject(i)
                        val id = d.getInt("id")
                        val devId = d.optString("device_id")
                        // Falls back to device_id when the name is empty, so a button never shows
                        // a blank title.
                        val name = d.optString("name").ifEmpty { devId }
                        val online = d.optString("status") == "online"
                        val fw = d.optString("firmware_version", "--")
                        val btn = Button(this).apply {
                            text = "$name\n$devId · ${if (online) "在线" else "离线"} · $fw"
                            textSize = 14f
                            setTextColor(Color.parseColor("#E6EDF3"))
                            setBackgroundResource(R.drawable.bg_btn)
                            stateListAnimator = null
                            isAllCaps = false
                            // Tapping a device stores its id and label before enterControl runs,
                            // because the cloud commands and the title read these fields.
                            setOnClickListener { cloudId = id; cloudLabel = name; enterControl("cloud") }
                        }
                        deviceList.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8 })
                    }
                }
            } catch (e: Exception) {
                main.post { tvCloudMsg.text = "加载失败：${e.message}" }
            }
        }
    }

    // ---------- 进入 / 离开控制台 ----------

    private fun enterControl(m: String) {
        // Resets fps and the LED state so that nothing from the previous session shows until the
        // first poll arrives.
        mode = m
        flipper.displayedChild = 2
        fps = 0
        ledOn = false
        renderLed()
        tvConn.text = "● 连接中"; tvConn.setTextColor(Color.parseColor("#8B98A5"))
        if (m == "ap") {
            // 以实际网关为准，取不到时回落 192.168.4.1
            val gw = wifi.gatewayIp() ?: "192.168.4.1"
            // Commands and stream address are built from host, so it must be set before
            // video.start.
            ap.host = gw
            tvMode.text = "热点直连 · zenrerel_quick"
            tvVideoHint.text = "实时画面连接中…（需固件 v2026.12.03-02+）"
            tvVideoHint.visibility = View.VISIBLE
            video.start(ap.streamUrl())
            btnSnap.isEnabled = true; btnSnap.alpha = 1f
            btnSetup.isEnabled = true; btnSetup.alpha = 1f   // 热点态可进「设备与接入」
        } else {
            tvMode.text = "云端 · $cloudLabel"
            tvVideoHint.text = "云端模式：实时画面请改用热点直连"
            tvVideoHint.visibility = View.VISIBLE
            video.stop()
            // Snapshots and device setup need the hotspot link, so both buttons are disabled and
            // dimmed in cloud mode.
            btnSnap.isEnabled = false; btnSnap.alpha = 0.4f
            btnSetup.isEnabled = false; btnSetup.alpha = 0.4f   // 云端无本机设备信息
        }
        // Also cancels any earlier poll, so re-entering the console never leaves two loops
        // running.
        startPolling()
    }

    private fun leaveControl() {
        // The joystick is stopped and pending motion is dropped before the stop command, so no
        // queued drive can follow it.
        stopDriveTick()
        joystickActive = false; pendingDrive.set(null)
        io.execute { runCatching { if (mode == "ap") ap.stop() else cloud.command(cloudId, "ZERO") } }
        // cancel(false) lets a status request that is already running finish rather than
        // interrupting it.
        pollFuture?.cancel(false); pollFuture = null
        video.stop()
        // 热点模式下释放网络绑定
        if (mode == "ap") wifi.release()
        flipper.displayedChild = 0
    }

    // ---------- 摇杆门控 ----------

    private fun startDriveTick() {
        // Clears any earlier runnable, so only one keep-alive loop is ever posted.
        stopDriveTick()
        val r = object : Runnable {
            override fun run() {
                // Once the joystick is released the runnable stops re-posting itself, which ends
                // the loop even if a callback was already queued.
                if (!joystickActive) return
                sendDrive()
                main.postDelayed(this, 200)   // 200ms 保活
            }
        }
        driveTick = r
        // The first drive is sent directly by the listener, so the first keep-alive comes 200 ms
        // later. After that, the current jx/jy is re-sent every 200 ms.
        main.postDelayed(r, 200)
    }

    private fun stopDriveTick() { driveTick?.let { main.removeCallbacks(it) }; driveTick = null }

    private fun sendDrive() { pendingDrive.set(jx to jy); flushDrive() }

    private fun flushDrive() {
        // If a loop is already running it will pick up the value just stored, so nothing more is
        // queued. Example: moves to (10,0), (20,5) and (30,40) while busy send only (30,40) after
        // the current command.
        if (!driveBusy.compareAndSet(false, true)) return
        io.execute {
            try {
                while (true) {
                    val cmd = pendingDrive.getAndSet(null) ?: break
                    try {
                        if (mode == "ap") ap.drive(cmd.first, cmd.second)
                        else cloud.command(cloudId, "MOV|${cmd.first}|${cmd.second}")
                    } catch (e: Exception) { cmdError(e.message ?: "发送失败") }
                }
            } finally { driveBusy.set(false) }
            // A value stored after the loop ended but before driveBusy was cleared would otherwise
            // stay unsent; this second check starts a new flush for it.
            if (pendingDrive.get() != null) flushDrive()
        }
    }

    private fun sendStop() {
        // Any queued drive is dropped, so the stop is the last movement command sent.
        pendingDrive.set(null)
        io.execute {
            try {
                if (mode == "ap") ap.stop() else cloud.command(cloudId, "ZERO")
            } catch (e: Exception) { cmdError(e.message ?: "停车失败") }
        }
    }

    private fun cmdError(msg: String) {
        val now = System.currentTimeMillis()
        // Example: errors at 0 ms, 1000 ms and 3500 ms give toasts only at 0 and 3500.
        if (now - lastCmdErrAt > 3000) {
            lastCmdErrAt = now
            main.post { tvConn.text = "● 指令异常"; tvConn.setTextColor(Color.parseColor("#EF4444")); toast("指令发送失败：$msg") }
        }
    }

    // ---------- 状态轮询（2s）→ 展示 + 直连质量 ----------

    private fun startPolling() {
        pollFuture?.cancel(false)
        // Starts with no delay; the next run is 2000 ms after the previous one ends. Exceptions
        // are caught inside, since an exception leaving the task would stop all later runs of a
        // scheduled task.
        pollFuture = poller.scheduleWithFixedDelay({
            try {
                if (mode == "ap") {
                    val s = ap.status()
                    main.post { renderApStatus(s) }
                } else {
                    val t = cloud.latestTelemetry(cloudId)
                    main.post { renderCloudStatus(t) }
                }
            } catch (e: Exception) {
                // 热点模式下网关可能变化，重锁网关
                if (mode == "ap") wifi.gatewayIp()?.let { ap.host = it }
                main.post {
                    tvConn.text = "● 连接异常"; tvConn.setTextColor(Color.parseColor("#EF4444"))
                    tvStatus.text = "连接异常：${e.javaClass.simpleName} ${e.message ?: ""}"
                }
            }
        }, 0, 2000, TimeUnit.MILLISECONDS)
    }

    /**
     * Reads led, mqtt, fw, rssi, sta and ip from the device status; the LED button follows the
     * reported state.
     */
    private fun renderApStatus(s: JSONObject) {
        tvConn.text = "● 直连在线"; tvConn.setTextColor(Color.parseColor("#22C55E"))
        ledOn = s.optInt("led") == 1; renderLed()
        val cloudOk = if (s.optBoolean("mqtt")) "云端在线" else "云端未连"
        tvStatus.text = "固件 ${s.optString("fw")} · 信号 ${s.optInt("rssi")}dBm · $cloudOk · 画面 ${fps}fps" +
            if (s.optBoolean("sta")) " · 已联网 ${s.optString("ip")}" else " · 未配网"
    }

    /**
     * A null telemetry object shows the no-telemetry state. Otherwise the status line is coloured
     * by how fresh _reported_at is, using isFresh.
     */
    private fun renderCloudStatus(t: JSONObject?) {
        if (t == null) {
            tvConn.text = "● 无遥测"; tvConn.setTextColor(Color.parseColor("#8B98A5"))
            tvStatus.text = "暂无遥测：确认小车已联网绑定并上电"; return
        }
        val at = t.optString("_reported_at")
        val fresh = isFresh(at)
        tvConn.text = if (fresh) "● 云端在线" else "● 数据陈旧"
        tvConn.setTextColor(Color.parseColor(if (fresh) "#22C55E" else "#EF4444"))
        ledOn = t.optInt("led") == 1; renderLed()
        tvStatus.text = "固件 ${t.optString("firmware_version", "--")} · 信号 ${t.optInt("rssi")}dBm · " +
            "左轮 ${t.optInt("left")} 右轮 ${t.optInt("right")} · 上报 $at"
    }

    /**
     * Parses in the device's default time zone and counts data under 20 seconds old as fresh.
     * Example: reported 15 s ago gives true; 25 s ago gives false. An empty or badly formed string
     * gives false.
     */
    private fun isFresh(at: String): Boolean {
        return try {
            val d = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(at)
            System.currentTimeMillis() - (d?.time ?: 0) < 20_000
        } catch (_: Exception) { false }
    }

    private fun renderLed() {
        btnLed.setBackgroundResource(if (ledOn) R.drawable.bg_btn_active else R.drawable.bg_btn)
        btnLed.text = if (ledOn) "车灯·开" else "车灯"
    }

    // ---------- 拍照（热点直连 → JPEG 存相册）----------

    private fun takeSnap() {
        // Only the hotspot link can serve a JPEG, so cloud mode stops here.
        if (mode != "ap") { toast("云端模式暂不支持拍照，请用热点直连"); return }
        toast("拍照中…")
        io.execute {
            try {
                val jpg = ap.snap()
                // The current time in milliseconds makes each file name distinct, for example
                // IMG_1700000000000.jpg.
                val name = "IMG_${System.currentTimeMillis()}.jpg"
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    // Lands in Pictures/ZENREREL, the path the success toast reports.
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ZENREREL")
                }
                // A null URI from MediaStore is turned into an exception, so the failure toast is
                // shown.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                    ?: throw RuntimeException("相册写入失败")
                contentResolver.openOutputStream(uri)?.use { it.write(jpg) }
                main.post { toast("已保存到相册 Pictures/ZENREREL/$name") }
            } catch (e: Exception) {
                main.post { toast("拍照失败：${e.message}") }
            }
        }
    }

    // ---------- 设备信息/配网诊断（只热点直连有效）----------

    private fun loadDevInfo() {
        // 先取本机 Wi-Fi 状态作诊断行，设备信息读取失败时仍可显示
        val ssid = wifi.currentSsid() ?: "--"
        // These values are read on the main thread before the background request, so the
        // diagnostic line is ready whatever the request returns.
        val gw = wifi.gatewayIp() ?: "--"
        val ownIp = wifi.ownIp()
        val diag = "网络：SSID $ssid · 网关 $gw · 本机 ${ownIp ?: "--"}\n"
        io.execute {
            try {
                // Uses the same status call as polling, but shows the dev, pair and bound fields
                // that the console line leaves out.
                val s = ap.status()
                main.post {
                    tvDevInfo.text = diag +
                        "设备号：${s.optString("dev").ifEmpty { "--" }}\n" +
                        "配对码：${s.optString("pair").ifEmpty { "--" }}\n" +
                        "固件：${s.optString("fw")} · ${if (s.optBoolean("bound")) "已绑定云端" else "未绑定"}\n" +
                        "联网：${if (s.optBoolean("sta")) s.optString("ip") else "未联网"}"
                }
            } catch (e: Exception) {
                main.post { tvDevInfo.text = diag + "设备信息读取失败：${e.javaClass.simpleName} ${e.message}" }
            }
        }
    }

    /**
     * true selects the domestic site and false the international one. The car restarts to apply
     * it, so success and dropped connection both give a message to retry after about 10 seconds.
     */
    private fun switchCarSite(cn: Boolean) {
        tvSetupMsg.text = "切换中，小车将重启…"
        io.execute {
            try { ap.saveSite(cn); main.post { tvSetupMsg.text = "已切换到${if (cn) "国内站" else "国际站"}，小车重启约 10 秒后可重新进入" } }
            // 小车重启会断开热点，连接异常按已下发处理
            catch (e: Exception) { main.post { tvSetupMsg.text = "指令已下发（小车重启导致连接断开属正常），约 10 秒后重试" } }
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    /**
     * Back steps one screen toward home: setup goes to the console, the console goes through
     * leaveControl to clean up, and cloud goes to home. Only the home screen falls through to the
     * default action.
     */
    override fun onBackPressed() {
        when {
            flipper.displayedChild == 3 -> flipper.displayedChild = 2
            flipper.displayedChild == 2 -> leaveControl()
            flipper.displayedChild == 1 -> flipper.displayedChild = 0
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Here cancel(true) interrupts a poll that is running, and shutdownNow drops queued io
        // tasks, so no work runs after the activity is gone.
        pollFuture?.cancel(true)
        stopDriveTick()
        video.stop()
        wifi.release()
        io.shutdownNow(); poller.shutdownNow()
    }
}
