package com.dalbenex.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private data class AppUpdate(
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val notes: String
    )

    private data class FootballMatch(
        val homeTeam: String,
        val awayTeam: String,
        val kickoff: String,
        val dateIso: String = "",
        val competition: String,
        val channels: String,
        val searchQuery: String,
        val score: String = "",
        val events: String = ""
    ) {
        val title: String
            get() = "$homeTeam vs $awayTeam"
    }

    private data class TeamBadge(
        val label: String,
        val primary: String,
        val secondary: String,
        val shirt: Boolean = false
    )

    /**
     * The result is truncated toward zero. For example, 18 dp at density 2.625 is 47.25, which
     * becomes 47 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun topMarginWrap(topDp: Int): LinearLayout.LayoutParams {
        return matchWrap().apply {
            setMargins(0, dp(topDp), 0, 0)
        }
    }

    private inner class StadiumFootballCardDrawable(private val highlighted: Boolean) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        /**
         * The bitmap is decoded once per drawable. If it is null, draw uses the painted stadium
         * fallback.
         */
        private val stadiumBitmap: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.stadium_background)

        override fun draw(canvas: Canvas) {
            val w = bounds.width().toFloat()
            val h = bounds.height().toFloat()
            // A zero or negative size leaves nothing to draw; returning here also skips the save
            // below, so no unmatched restore is left.
            if (w <= 0f || h <= 0f) return
            val radius = dp(18).toFloat()
            val rect = RectF(0f, 0f, w, h)
            canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            path.reset()
            path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            // Every later layer, including the photo, is clipped to the rounded card shape. The
            // save above pops this clip at both restore calls.
            canvas.clipPath(path)

            val photo = stadiumBitmap
            if (photo != null) {
                paint.style = Paint.Style.FILL
                // The same paint is reused for every layer and every draw call, so leftover
                // shader, style and colour must be reset before each use.
                paint.shader = null
                paint.alpha = 255
                canvas.drawBitmap(photo, null, rect, paint)
                paint.shader = LinearGradient(
                    0f, 0f, 0f, h,
                    intArrayOf(
                        Color.argb(0x5C, 0x04, 0x10, 0x12),
                        Color.argb(0xC0, 0x02, 0x0B, 0x08),
                        Color.argb(0xE8, 0x01, 0x0D, 0x06)
                    ),
                    floatArrayOf(0f, 0.55f, 1f),
                    Shader.TileMode.CLAMP
                )
                canvas.drawRect(rect, paint)
                paint.shader = null
                if (highlighted) {
                    paint.color = Color.argb(0x22, 0x2E, 0xD4, 0x6F)
                    canvas.drawRect(rect, paint)
                }
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = if (highlighted) dp(3).toFloat() else dp(1).toFloat()
                paint.color = if (highlighted) Color.parseColor("#B62ED46F") else Color.parseColor("#662ED46F")
                // A stroke is centred on its path, so insetting by half the width keeps the whole
                // border inside the clip. For example, dp(3) at density 2 gives a 6 px stroke and
                // a 3 px inset.
                val inset = paint.strokeWidth / 2f
                canvas.drawRoundRect(
                    RectF(inset, inset, w - inset, h - inset),
                    radius, radius, paint
                )
                // This restore must come before the early return, or the save and translate would
                // stay on the canvas.
                canvas.restore()
                return
            }

            // No stadium image available: paint a stylized stadium instead.
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(Color.parseColor("#1A252C"), Color.parseColor("#0A1510"), Color.parseColor("#0C2417")),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(rect, paint)
            paint.shader = null

            paint.color = Color.argb(0x22, 0xE8, 0xFF, 0xEF)
            // Centred on the top edge, only the lower half of this circle is visible.
            canvas.drawCircle(w * 0.50f, 0f, w * 0.33f, paint)
            paint.color = Color.argb(0x1A, 0x2E, 0xD4, 0x6F)
            canvas.drawCircle(w * 0.18f, h * 0.15f, w * 0.20f, paint)
            canvas.drawCircle(w * 0.82f, h * 0.15f, w * 0.18f, paint)

            path.reset()
            path.moveTo(0f, h * 0.33f)
            path.lineTo(w, h * 0.33f)
            path.lineTo(w * 0.91f, h * 0.60f)
            path.lineTo(w * 0.09f, h * 0.60f)
            path.close()
            paint.color = Color.argb(0xDA, 0x0F, 0x1C, 0x1F)
            canvas.drawPath(path, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.2f
            paint.color = Color.argb(0x2D, 0xE0, 0xF4, 0xEB)
            for (i in 0 until 10) {
                // Ten rows start at 0.36h and step by 0.021h, so the last one starts near 0.55h.
                // Each row slopes down by 0.015h.
                val y = h * 0.36f + i * h * 0.021f
                canvas.drawLine(w * 0.08f, y, w * 0.92f, y + h * 0.015f, paint)
            }
            for (i in 0 until 14) {
                val x = w * 0.12f + i * w * 0.06f
                // Each line moves 32% closer to the centre at the bottom, which suggests
                // perspective. For example, x = 0.12w ends at about 0.24w.
                canvas.drawLine(x, h * 0.34f, w * 0.5f + (x - w * 0.5f) * 0.68f, h * 0.60f, paint)
            }

            path.reset()
            path.moveTo(-w * 0.08f, h * 0.28f)
            // The curve starts and ends beyond both sides and bends above the top edge, so the
            // clip shows only the middle of the arc.
            path.quadTo(w * 0.5f, -h * 0.25f, w * 1.08f, h * 0.28f)
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeWidth = dp(if (highlighted) 5 else 4).toFloat()
            paint.color = Color.argb(if (highlighted) 0x56 else 0x38, 0x2E, 0xD4, 0x6F)
            canvas.drawPath(path, paint)
            // The non-highlighted width is 2 raw pixels, not dp.
            paint.strokeWidth = if (highlighted) dp(2).toFloat() else 2f
            paint.color = Color.argb(if (highlighted) 0xBE else 0x84, 0xEC, 0xFF, 0xF3)
            canvas.drawPath(path, paint)
            // The cap is reset so the border below is drawn with butt ends.
            paint.strokeCap = Paint.Cap.BUTT

            val pitchTop = h * 0.56f
            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                0f, pitchTop, 0f, h,
                intArrayOf(Color.parseColor("#0C7A38"), Color.parseColor("#063F1C"), Color.parseColor("#031A0D")),
                floatArrayOf(0f, 0.62f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(0f, pitchTop, w, h, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.4f
            paint.color = Color.argb(0x3A, 0xF2, 0xFF, 0xF5)
            canvas.drawLine(w * 0.5f, pitchTop, w * 0.5f, h, paint)
            canvas.drawLine(w * 0.13f, h, w * 0.38f, pitchTop, paint)
            canvas.drawLine(w * 0.87f, h, w * 0.62f, pitchTop, paint)
            // The oval extends to 1.12h, below the card, so only its upper arc is visible.
            canvas.drawOval(RectF(w * 0.34f, h * 0.70f, w * 0.66f, h * 1.12f), paint)

            paint.style = Paint.Style.FILL
            paint.shader = LinearGradient(
                0f, 0f, 0f, h,
                intArrayOf(Color.TRANSPARENT, Color.argb(0x54, 0, 0, 0)),
                floatArrayOf(0.42f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawRect(rect, paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = if (highlighted) dp(3).toFloat() else dp(1).toFloat()
            paint.color = if (highlighted) Color.parseColor("#B62ED46F") else Color.parseColor("#662ED46F")
            val inset = paint.strokeWidth / 2f
            canvas.drawRoundRect(
                RectF(inset, inset, w - inset, h - inset),
                radius, radius, paint
            )
            canvas.restore()
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }

    companion object {
}
}
