/*
 * Shows a live MJPEG stream in this ImageView by running a background thread that opens the URL
 * without any proxy, reads each multipart part's headers to get its Content-Length, reads exactly
 * that many bytes and decodes them into a bitmap. Bitmaps, the first-frame callback and the
 * per-second decode rate are all posted to the UI thread. A refused or broken connection is closed
 * and retried after one second for as long as the thread is still the current one. start()
 * replaces any earlier worker, and stop() ends it and clears the image.
 */
package cn.zenrerel.quickcam

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.widget.ImageView
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/** 从 multipart/x-mixed-replace 流中解析 JPEG，按 Content-Length 取帧。*/
class MjpegView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    /**
     * Volatile because the UI thread writes these and the worker thread reads them in current().
     */
    @Volatile private var thread: Thread? = null
    @Volatile private var running = false
    /**
     * start() resets this so each new stream fires onFirstFrame once.
     */
    private var firstFrameFired = false

    /** 每秒回调一次真实解码帧率。 */
    var onStats: ((fps: Int) -> Unit)? = null

    /** 收到并显示第一帧时回调。 */
    var onFirstFrame: (() -> Unit)? = null

    fun start(url: String) {
        // Interrupts any earlier worker and queues an image clear before the new thread begins.
        stop()
        running = true
        firstFrameFired = false
        // Set before the thread starts, as loop() runs only while it is the current one.
        Thread({ loop(url) }, "mjpeg").also { thread = it }.start()
    }

    fun stop() {
        running = false
        thread?.interrupt()
        thread = null
        // Posted, so it runs after any frames the worker has already queued.
        post { setImageDrawable(null) }
    }

    /** A thread that start() or stop() has replaced ends even when the flag is set again. */
    private fun current() = running && thread === Thread.currentThread()

    private fun loop(url: String) {
        while (current()) {
            var conn: HttpURLConnection? = null
            try {
                // 直连，不走系统代理
                conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
                // A connect over 3 s, or a read blocked for 4 s, throws, which ends this
                // connection and leads to a reconnect.
                conn.connectTimeout = 3000
                conn.readTimeout = 4000
                conn.connect()
                // The buffer matters because readLine() pulls header bytes one at a time.
                val input = BufferedInputStream(conn.inputStream, 32 * 1024)

                var frames = 0
                // Start of the current rate window; frames counts decoded bitmaps inside it.
                var winStart = System.currentTimeMillis()

                while (current()) {
                    val len = readHeaders(input)
                    if (len == null) break
                    // readHeaders() only returns positive lengths, so only parts over 2,000,000
                    // bytes land here. They are not read as a body, and the next header scan reads
                    // their bytes as lines.
                    if (len !in 1..2_000_000) continue
                    val buf = ByteArray(len)
                    var off = 0
                    // read() may return fewer bytes than asked, so keep reading until the frame is
                    // full or the stream ends.
                    while (off < len) {
                        val r = input.read(buf, off, len - off)
                        if (r < 0) break
                        off += r
                    }
                    // The stream ended mid-frame, so drop this connection and reconnect.
                    if (off != len) break

                    // Bytes that do not decode give null and are neither shown nor counted.
                    val bmp = BitmapFactory.decodeByteArray(buf, 0, len)
                    if (bmp != null) {
                        post { setImageBitmap(bmp) }
                        frames++
                        if (!firstFrameFired) {
                            firstFrameFired = true
                            post { onFirstFrame?.invoke() }
                        }
                        val now = System.currentTimeMillis()
                        if (now - winStart >= 1000) {
                            // For example, 27 frames over 1080 ms gives 27 * 1000 / 1080 = 25 by
                            // integer division.
                            val fps = frames * 1000 / (now - winStart).toInt()
                            frames = 0
                            winStart = now
                            post { onStats?.invoke(fps) }
                        }
                    }
                }
            } catch (_: Exception) {
                // 流断开/拒绝连接：稍后重连
            } finally {
                // Runs for every attempt, including ones that failed before a connection existed.
                try { conn?.disconnect() } catch (_: Exception) {}
            }
            if (running) {
                // An interrupt from stop() during the pause ends the loop at once.
                try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
            }
        }
    }

    /** 读 multipart 分隔区的头部，返回 Content-Length（流结束或已停止时返回 null）。*/
    private fun readHeaders(input: BufferedInputStream): Int? {
        // Stays -1 until a Content-Length line parses, and a later unparsable value resets it to
        // -1.
        var contentLength = -1
        while (true) {
            if (!current()) return null
            val line = readLine(input) ?: return null
            // A blank line ends a header block. Blank lines seen before any length, such as the
            // line break after a body, are skipped.
            if (line.isEmpty()) {
                if (contentLength > 0) return contentLength
                continue
            }
            val lower = line.lowercase()
            // Matched case-insensitively by prefix, with the value taken after the first colon.
            if (lower.startsWith("content-length")) {
                contentLength = line.substringAfter(':').trim().toIntOrNull() ?: -1
            }
        }
    }

    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = input.read()
            // At end of stream a partial line is still returned, and null comes only when nothing
            // was read.
            if (c < 0) return if (sb.isEmpty()) null else sb.toString()
            if (c == '\n'.code) break
            sb.append(c.toChar())
            // Caps a line at 513 characters so body bytes read as headers cannot grow it without
            // bound. The rest is returned as the next line.
            if (sb.length > 512) return sb.toString()
        }
        // trimEnd removes the carriage return left by CRLF line endings.
        return sb.toString().trimEnd()
    }
}
