/*
 * Rewrites an image file in place so its pixels match its EXIF orientation. compress asks
 * getExifMatrix for the correcting transform. If that transform is not the identity, compress
 * decodes the file through BitmapUtils, applies the matrix, encodes to a sibling file from
 * getTempFile and swaps that over the original. Each path returns the same File it was given, so
 * callers keep the original path.
 */
package com.cisco.jabber.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.cisco.jabber.utils.FileUtils
import com.cisco.jabber.utils.MimeUtils
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

object ImageCompressor {
    /**
     * Appends .tmp to the full name, so a.jpg becomes a.jpg.tmp, and deletes any file already at
     * that path.
     */
    private fun getTempFile(file: File): File {
        var tempFile = File("$file.tmp")
        if (tempFile.exists()) {
            tempFile.delete()
        }
        return tempFile
    }

    // Builds the transform that undoes the image's EXIF orientation; identity when none is needed
    @Suppress("DEPRECATION")
    private fun getExifMatrix(file: File): Matrix {
        val matrix = Matrix()
        try {
            val ei = ExifInterface(file.absolutePath)
            val orientation =
                ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val imageWidth = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
            val imageHeight = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
            // This block sets only the rotation; each mirrored orientation shares its rotation
            // with a plain one and gets its flip from the next block.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.setTranslate(imageWidth.toFloat(), imageHeight.toFloat())
                    matrix.setRotate(180f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.setTranslate(imageWidth.toFloat(), 0f)
                    matrix.setRotate(90f)
                }
                ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.setTranslate(0f, imageHeight.toFloat())
                    matrix.setRotate(-90f)
                }
            }
            // The flip is post-applied after the rotation as a horizontal mirror: FLIP_VERTICAL
            // becomes 180° plus flip, TRANSPOSE 90° plus flip, TRANSVERSE -90° plus flip.
            when (orientation) {
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    matrix.postTranslate(imageWidth.toFloat(), 0f)
                    matrix.postScale(-1f, 1f)
                }
                ExifInterface.ORIENTATION_TRANSPOSE, ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.postTranslate(imageHeight.toFloat(), 0f)
                    matrix.postScale(-1f, 1f)
                }
            }
        } catch (ignore: Throwable) {
        }
        return matrix
    }

    fun compress(file: File?, quality: Int): File? {
        try {
            val matrix = getExifMatrix(file!!)
            // Correctly oriented images, and files whose EXIF cannot be read, skip decoding and
            // encoding entirely.
            if (matrix.isIdentity) {
                return file
            }

            // A failed decode also returns the original file unchanged.
            val originBitmap =
                BitmapUtils.decodeBitmap(file, 1024 * 1024, BitmapUtils.ScaleProvider.ScaleType.DOWNSCALE_ONLY) ?: return file
            val extension = MimeUtils.getExtension(file.absolutePath)!!
            // Case-insensitive: png or PNG gives PNG output and any other extension gives JPEG;
            // the PNG encoder ignores quality.
            val compressFormat =
                if (".${extension}".uppercase(Locale.getDefault()) == ".PNG") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            // The true flag filters pixels while the matrix rotates or flips them; for 90° cases
            // the output width and height swap.
            val rotateAtFileBitmap = Bitmap.createBitmap(
                originBitmap,
                0,
                0,
                originBitmap.width,
                originBitmap.height,
                matrix,
                true
            )
            val tempFile = getTempFile(file)
            val fileOutputStream = FileOutputStream(tempFile.absolutePath)
            rotateAtFileBitmap.compress(compressFormat, quality, fileOutputStream)
            rotateAtFileBitmap.recycle()
            originBitmap.recycle()
            System.gc()
            fileOutputStream.close()
            // The original is deleted before the rename; if the rename fails, the temp file is
            // copied onto the original path instead.
            file.delete()
            if (!tempFile.renameTo(file)) {
                FileUtils.copyFile(tempFile, file)
            }
        } catch (throwable: Throwable) {
            // Errors are swallowed, so the caller still gets the same File reference back.
            file?.length()
        }
        return file
    }

}
