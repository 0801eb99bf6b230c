/*
 * Decodes an image file into an ARGB_8888 bitmap, then applies the EXIF mirror and rotation so
 * callers receive it upright. The mirror is applied before the rotation. The decoded bitmap is
 * recycled when a transformed copy replaces it, or when reading the EXIF data throws.
 */
package com.nornelio.nornelio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import androidx.exifinterface.media.ExifInterface

import java.io.File

object RecognitionBitmap {
    /** 读取所选图片，并按 EXIF 参数还原成人眼看到的朝向。 */
    fun read(file: File): Bitmap {
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bitmap = BitmapFactory.decodeFile(file.path, options)
            ?: throw IllegalArgumentException("无法读取所选图片")
        return try {
            val exif = ExifInterface(file)
            val transform = Matrix().apply {
                if (exif.isFlipped) {
                    postScale(-1f, 1f)
                }
                if (exif.rotationDegrees != 0) {
                    postRotate(exif.rotationDegrees.toFloat())
                }
            }
            // No flip and a zero rotation leave the matrix as identity, so the decoded bitmap is
            // returned as is, without copying.
            if (transform.isIdentity) {
                return bitmap
            }
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                transform,
                true,
            ).also { oriented ->
                if (oriented !== bitmap) {
                    bitmap.recycle()
                }
            }
        } catch (throwable: Exception) {
            bitmap.recycle()
            throw throwable
        }
    }
}
