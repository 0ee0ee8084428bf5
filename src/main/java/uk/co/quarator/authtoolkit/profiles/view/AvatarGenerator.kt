/*
 * Draws a square bitmap of the requested size, with a filled circle and one centred white
 * character, and returns it as a drawable.
 */
package uk.co.quarator.authtoolkit.profiles.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * A round avatar with the user's letter in the middle.
 */
class AvatarGenerator {
    companion object {
        private const val BACKGROUND_COLOUR = 0xFF1C5BD9.toInt()

        fun generateAvatarImage(context: Context, size: Int, avatarCharacter: String): Drawable {
            // size must be positive, because Bitmap.createBitmap rejects a zero or negative width
            // or height.
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BACKGROUND_COLOUR }
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                // The text is half the avatar's size; for example, a 64-pixel avatar gets 32-pixel
                // text.
                textSize = size / 2f
                textAlign = Paint.Align.CENTER
            }
            // Centre the text vertically on the baseline between ascent and descent.
            val baseline = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
            // x is the middle of the bitmap because textAlign is CENTER.
            canvas.drawText(avatarCharacter, size / 2f, baseline, textPaint)
            return BitmapDrawable(context.resources, bitmap)
        }
    }
}
