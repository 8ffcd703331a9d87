package com.pridalia.dps.mobile.sdk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.DisplayMetrics

import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import java.security.SecureRandom

//Factory to generate avatars.
object AvatarFactory {

    /*
     * Converts bitmap to round shape
     */
    fun makeCircular(resources: Resources, bitmap: Bitmap): RoundedBitmapDrawable {
        //1. convert bitmap to roundedDrawable
        val roundedBitmap = RoundedBitmapDrawableFactory.create(resources, bitmap)

        //2. make round corners
        roundedBitmap.isCircular = true
        return roundedBitmap
    }

    /*
     * Generates an initial avatar.
     *
     * Input image size is in DP.
     *
     * Input name is the name to be rendered.
     */
    fun createInitialAvatar(sizeInDp: Float, name: String?): Bitmap {

        //1. Generate a random background colour.
        val rnd = SecureRandom()
        val color = Color.argb(100, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256))

        var textColour:Int = Color.WHITE


        //2. Convert the size from dp to pixels.
        val dpi: Float = Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
        val sizeInPixels = (sizeInDp * dpi).toInt()

        val radius = sizeInDp * dpi / 2

        val output = Bitmap.createBitmap(sizeInPixels, sizeInPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        canvas.drawARGB(0, 0, 0, 0)

        //3. prepare the background paint
        val paint = Paint().apply {
            isAntiAlias = true
            this.color = color
        }

        //4. draw a colour in the background
        canvas.drawCircle(radius, radius, radius, paint)

        //5. draw the text
        if(!name.isNullOrEmpty()) {
            val textPaint = Paint().apply {
                this.color = textColour
                isAntiAlias = true
                textSize = radius * 2
            }

            val textBound = Rect()
            textPaint.getTextBounds(name, 0, name.length, textBound)

            canvas.drawText(
                name,
                radius - textBound.exactCenterX(),
                radius - textBound.exactCenterY(),
                textPaint
            )
        }

        return output
    }
}
