/*
 * Custom View that draws a round pad with a thumb and turns finger drags into integer x and y
 * values in [-100, 100], where up is positive y. `onSizeChanged` fixes the centre and radius that
 * touch handling and drawing both depend on. `onTouchEvent` moves the thumb, reports values
 * through `listener` and invalidates the view. `onDraw` then renders the current thumb position.
 * Lifting or cancelling the touch recentres the thumb and calls `onRelease` instead of sending
 * (0,0).
 */
package cn.zenrerel.quickcam

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/** 虚拟摇杆：拖动输出 (x, y)∈[-100,100]；松手自动归零并回调 onRelease。 */
class JoystickView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var listener: ((Int, Int) -> Unit)? = null
    var onRelease: (() -> Unit)? = null

    private var cx = 0f
    private var cy = 0f
    private var radius = 0f
    private var thumbX = 0f
    private var thumbY = 0f
    private var active = false

    private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#131A22"); style = Paint.Style.FILL }
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1F2A36"); style = Paint.Style.STROKE; strokeWidth = 4f }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1F2A36"); style = Paint.Style.STROKE; strokeWidth = 2f }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#22C55E"); style = Paint.Style.FILL }
    private val thumbIdlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2C3A49"); style = Paint.Style.FILL }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cx = w / 2f; cy = h / 2f
        // The 16 px margin keeps the ring stroke inside the view. For example, a 400×300 view
        // gives a radius of 134.
        radius = minOf(w, h) / 2f - 16f
        thumbX = cx; thumbY = cy
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(cx, cy, radius, basePaint)
        canvas.drawCircle(cx, cy, radius, ringPaint)
        canvas.drawLine(cx - radius * 0.6f, cy, cx + radius * 0.6f, cy, crossPaint)
        canvas.drawLine(cx, cy - radius * 0.6f, cx, cy + radius * 0.6f, crossPaint)
        // The thumb is 0.32 of the pad radius. Its paint shows whether a touch is active.
        canvas.drawCircle(thumbX, thumbY, radius * 0.32f, if (active) thumbPaint else thumbIdlePaint)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                var dx = e.x - cx
                var dy = e.y - cy
                val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // Clamps the finger to the pad edge while keeping its direction. With radius 100
                // and dx=120, dy=160, dist is 200, so dx becomes 60 and dy becomes 80.
                if (dist > radius) { dx = dx / dist * radius; dy = dy / dist * radius }
                thumbX = cx + dx; thumbY = cy + dy
                active = true
                // Continuing the example, x is 60 and y is -80, because a finger below the centre
                // gives negative y. `toInt` truncates toward zero, and `coerceIn` absorbs float
                // rounding at the edge.
                val x = ((dx / radius) * 100f).toInt().coerceIn(-100, 100)
                val y = ((-dy / radius) * 100f).toInt().coerceIn(-100, 100)   // 上推为正Y
                listener?.invoke(x, y)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                thumbX = cx; thumbY = cy
                active = false
                invalidate()
                onRelease?.invoke()
                return true
            }
        }
        // Other actions, such as extra pointers, are left to the default View handling.
        return super.onTouchEvent(e)
    }
}
