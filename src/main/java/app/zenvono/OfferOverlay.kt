package app.zenvono

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

/** Janela no canto: a oferta lida ou "Esperando a próxima"; arrastar move e guarda a posição, pinçar muda e guarda o tamanho. */
class OfferOverlay(private val context: Context) {
    private val windowManager = context.getSystemService(WindowManager::class.java)
    private var view: View? = null
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        RidePrefs.position(context)?.let { (px, py) ->
            x = px
            y = py
        }
    }

    fun show(m: OfferMetrics, t: RidePrefs.Targets) {
        val v = attach() ?: return
        line(v, R.id.fare, OfferFormatter.brl(m.fare).takeIf { t.showFare })
        line(v, R.id.perKm, OfferFormatter.perKm(m.perKm), if (m.perKm >= t.perKm) GOOD else BAD)
        line(v, R.id.perHour, OfferFormatter.perHour(m.perHour), if (m.perHour >= t.perHour) GOOD else BAD)
        val rating = m.passengerRating?.takeIf {
            t.showPassengerRating && (!t.showRatingOnlyWhenLow || it <= t.minPassengerRating)
        }
        line(v, R.id.rating, rating?.let { "Nota ${OfferFormatter.rating(it)}" })
        line(
            v,
            R.id.destination,
            listOfNotNull(m.getPickupGapLabel(), m.destinationLabel).joinToString(" · ").ifEmpty { null },
            if (m.pickupGapSuspicious) BAD else TEXT,
        )
    }

    /** Entre ofertas: "Esperando a próxima" e o R$/h de hoje, quando há. */
    fun idle(bubbleLabel: String?) {
        val v = attach() ?: return
        line(v, R.id.fare, listOfNotNull("Esperando a próxima", bubbleLabel).joinToString(" · "))
        for (id in listOf(R.id.perKm, R.id.perHour, R.id.rating, R.id.destination)) line(v, id, null)
    }

    fun hide() {
        view?.let { windowManager.removeView(it) }
        view = null
    }

    private fun attach(): View? {
        view?.let { return it }
        if (!Settings.canDrawOverlays(context)) return null
        val v = LayoutInflater.from(context).inflate(R.layout.overlay_metrics, null)
        var scale = RidePrefs.scale(context)
        fun resize() = (v as ViewGroup).run {
            for (i in 0 until childCount) (getChildAt(i) as TextView).setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP * scale)
        }
        resize()
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                scale *= detector.scaleFactor
                resize()
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) = RidePrefs.saveScale(context, scale)
        })
        v.setOnTouchListener { _, e ->
            pinch.onTouchEvent(e)
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.rawX
                    downY = e.rawY
                    startX = params.x
                    startY = params.y
                }
                MotionEvent.ACTION_MOVE -> if (!pinch.isInProgress) {
                    params.x = startX + (e.rawX - downX).toInt()
                    params.y = startY + (e.rawY - downY).toInt()
                    windowManager.updateViewLayout(v, params)
                }
                MotionEvent.ACTION_UP -> RidePrefs.savePosition(context, params.x, params.y)
            }
            true
        }
        windowManager.addView(v, params)
        view = v
        return v
    }

    private fun line(v: View, id: Int, text: String?, color: Int = TEXT) {
        val tv = v.findViewById<TextView>(id)
        tv.text = text.orEmpty()
        tv.setTextColor(color)
        tv.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    private companion object {
        const val GOOD = 0xFF2DD4A8.toInt()
        const val BAD = 0xFFFF6B6B.toInt()
        const val TEXT = 0xFFFFFFFF.toInt()
        const val TEXT_SP = 14f
    }
}
