/*
 * Draws a rain of random 0 and 1 glyphs. onSizeChanged builds one column per 32 px of width, each
 * with a random start height and speed. Each onDraw covers the canvas with translucent black,
 * paints every column's glyph trail, moves each column down, and asks for another frame 45 ms
 * later.
 */
package com.dalbenex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

import kotlin.random.Random

class MatrixRainView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val columns = mutableListOf<MatrixColumn>()
    private var columnWidth = 32f
    private var textSizeValue = 28f

    private data class MatrixColumn(val x: Float, var y: Float, var speed: Float)

    init {
        setBackgroundColor(Color.BLACK)
        paint.color = Color.parseColor("#2ED46F")
        paint.textSize = textSizeValue
        paint.typeface = Typeface.MONOSPACE
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        columns.clear()
        if (w <= 0 || h <= 0) return
        // A 100 px wide view gives 3 columns at x = 0, 32 and 64; a view narrower than 32 px still
        // gets one column.
        val count = (w / columnWidth).toInt().coerceAtLeast(1)
        repeat(count) { index ->
            columns.add(
                MatrixColumn(
                    x = index * columnWidth,
                    y = Random.nextInt(-h, h).toFloat(),
                    speed = Random.nextInt(10, 28).toFloat()
                )
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Until the view has a size, it retries every 120 ms.
        if (width <= 0 || height <= 0) {
            postInvalidateDelayed(120)
            return
        }
        canvas.drawColor(Color.argb(45, 0, 0, 0))
        columns.forEach { column ->
            var glyphY = column.y
            // The trail goes upward from the column head in 28 px steps, so a column whose y is 0
            // or less draws nothing.
            while (glyphY > 0) {
                val glyph = if (Random.nextBoolean()) "1" else "0"
                paint.alpha = Random.nextInt(80, 255)
                canvas.drawText(glyph, column.x, glyphY, paint)
                glyphY -= textSizeValue
            }
            column.y += column.speed
            // Past a random margin below the bottom edge, the column restarts above the top with a
            // new speed.
            if (column.y > height + Random.nextInt(100, 500)) {
                column.y = Random.nextInt(-height, 0).toFloat()
                column.speed = Random.nextInt(10, 28).toFloat()
            }
        }
        postInvalidateDelayed(45)
    }
}
