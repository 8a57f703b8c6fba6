package com.brironex.idscan.capture

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.File
import java.io.IOException

import kotlin.math.max

/**
 * Downsample-decodes a full-resolution on-disk photo in one shot.
 *
 * Picks the smallest power-of-two `inSampleSize` that brings the longest edge down to at most
 * the requested size, decodes once, then rotates or mirrors the result per its EXIF orientation.
 */
internal class PhotoSource private constructor(
    private val file: File,
    private val longest: Int,
) {
    // Read once on first use; null when the EXIF data cannot be read.
    private val exif: ExifInterface? by lazy {
        try {
            ExifInterface(file)
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Smallest power of two with longest / sample at most maxEdge: longest 4000, maxEdge 1000
     * steps 1, 2, then returns 4.
     */
    fun sampleSize(maxEdge: Int): Int {
        // The doubling loop only stops for a positive bound.
        require(maxEdge > 0)
        var sample = 1
        while (longest / sample > maxEdge) {
            sample *= 2
        }
        return sample
    }

    fun decode(maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply {
            inSampleSize = sampleSize(maxEdge)
        }
        val decoded = BitmapFactory.decodeFile(file.path, bounds) ?: return null
        val oriented = try {
            val needsFlip = exif?.isFlipped == true
            val degrees = exif?.rotationDegrees ?: 0
            if (degrees == 0 && !needsFlip) {
                decoded
            } else {
                val matrix = Matrix().apply {
                    // Mirror first, then rotate; at 90 or 270 degrees the reverse order gives a
                    // different image.
                    if (needsFlip) postScale(-1f, 1f)
                    postRotate(degrees.toFloat())
                }
                Bitmap.createBitmap(
                    decoded,
                    0,
                    0,
                    decoded.width,
                    decoded.height,
                    matrix,
                    /* filter = */ true,
                )
            }
        } catch (e: Throwable) {
            // No caller receives the decoded bitmap on this path, so it is freed before
            // rethrowing.
            decoded.recycle()
            throw e
        }
        // The source is recycled only when a new bitmap replaced it; otherwise it is the result.
        if (oriented !== decoded) decoded.recycle()
        return oriented
    }

    companion object {
        /** Returns null when the file cannot be opened or decoded. */
        fun open(file: File): PhotoSource? {
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // Only fills outWidth and outHeight; the null return is expected here.
            BitmapFactory.decodeFile(file.path, bounds)
            return if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null
            else PhotoSource(file, max(bounds.outWidth, bounds.outHeight))
        }
    }
}
