/*
 * Animates columns of falling glyphs over a black background. onSizeChanged rebuilds the column
 * list for the new size. Each onDraw paints every column's trail, moves the column down and
 * schedules the next frame 120 ms later, so the animation repeats without a separate timer.
 */
package com.dalbenex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.random.Random

class TvMatrixRainView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val columns = mutableListOf<Column>()
    private val glyphs = charArrayOf('0', '1', 'M', 'A', 'C')
    private val columnWidth = 58f
    private val textSizeValue = 24f
    private val frameDelayMs = 120L

    init {
        setBackgroundColor(Color.BLACK)
        paint.color = Color.parseColor("#2ED46F")
        paint.textSize = textSizeValue
        paint.typeface = Typeface.MONOSPACE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        columns.clear()
        if (w <= 0 || h <= 0) return
        // There is one column per whole 58 px strip, with at least one, so a 1920 px wide view
        // gets 33. Start heights fall in [-h, h), so columns enter at staggered times, and speeds
        // are 4 to 8 px per frame.
        val count = (w / columnWidth).toInt().coerceAtLeast(1)
        for (i in 0 until count) {
            columns += Column(
                x = i * columnWidth,
                y = Random.nextInt(-h, h).toFloat(),
                speed = Random.nextInt(4, 9).toFloat(),
                phase = Random.nextInt(0, glyphs.size)
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) {
            postInvalidateDelayed(frameDelayMs)
            return
        }

        canvas.drawColor(Color.argb(34, 0, 0, 0))

        columns.forEachIndexed { index, column ->
            var trailY = column.y
            var trail = 0
            // Draw the fading trail upwards until it leaves the top edge
            while (trailY > 0f) {
                // Alpha drops by 11 per glyph up the trail, from 118 to a floor of 18 from trail
                // index 10 on. Glyphs sit 32.4 px apart, so a head at y=100 draws at 100, 67.6,
                // 35.2 and 2.8.
                paint.alpha = (118 - trail * 11).coerceIn(18, 118)
                val char = glyphs[(column.phase + index + trail) % glyphs.size].toString()
                canvas.drawText(char, column.x, trailY, paint)
                trailY -= textSizeValue * 1.35f
                trail++
            }

            column.y += column.speed
            // Once a column is 180 px below the bottom, it restarts at least 40 px above the top
            // with a new speed and glyph offset.
            if (column.y > height + 180) {
                column.y = -Random.nextInt(40, height.coerceAtLeast(80)).toFloat()
                column.speed = Random.nextInt(4, 9).toFloat()
                column.phase = Random.nextInt(0, glyphs.size)
            }
        }

        postInvalidateDelayed(frameDelayMs)
    }

    private data class Column(
        val x: Float,
        var y: Float,
        var speed: Float,
        var phase: Int
    )
}
