/*
 * Helpers for Android bitmaps: scaling, decoding large files at a reduced sample size, Base64
 * encoding, embedding in text, and writing to disk. saveBitmap writes PNGs under a fixed external
 * directory after checking free space and mount state. saveBitmapToFile writes timestamped JPEGs
 * to FileUtil's temp directory and returns the path. Write and encode errors are printed and
 * swallowed, so callers see failure only as a missing file, a null or an empty path.
 */
package com.elmetro.ring.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Environment
import android.os.StatFs
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.Base64
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

/**
 * 功能：位图工具
 */
@SuppressLint("StaticFieldLeak")
object BitmapUtil {
    private const val TAG = "BitmapUtil"
    /**
     * 最小可用空间，单位MB
     */
    private const val MIN_FREE_MB = 1
    /**
     * 后缀可用空间的单位大小
     */
    private const val BYTES_PER_MB = 1024 * 1024
    private const val APP_DIR = "/sdcard/exampleapp"

    /**
     * 位图缩放
     *
     * @param bitmap    位图
     * @param newWidth  缩放宽度
     * @param newHeight 缩放高度
     * @return          缩放后的位图
     */
    fun scaleBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val matrix = Matrix()
        // 计算缩放倍率
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        matrix.postScale(scaleWidth, scaleHeight)

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
    }

    /**
     * 获取文件目录
     *
     */
    fun getAppDir(): String {
        return APP_DIR
    }

    /**
     * 保存图片
     *
     */
    fun saveBitmap(bm: Bitmap, url: String, quality: Int) {
        // Writing is skipped silently unless at least 1 MB is free and external storage is
        // mounted.
        if (MIN_FREE_MB <= getAvailableStorageMb()) {
            val path = APP_DIR
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val dict = File(path)
                if (!dict.exists()) {
                    dict.mkdirs()
                }

                // url is used as a file name relative to APP_DIR, so "a.png" becomes
                // /sdcard/exampleapp/a.png.
                val fileImage = File(path + "/" + url)
                try {
                    fileImage.createNewFile()
                    // PNG is lossless, so Android ignores the quality argument for this format.
                    FileOutputStream(fileImage).use { out ->

                        bm.compress(Bitmap.CompressFormat.PNG, quality, out)
                        out.flush()
                        out.close()
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun getAvailableStorageMb(): Int {
        val stat = StatFs(Environment.getExternalStorageDirectory().path)
        // Multiplying as a double keeps large block counts from overflowing Int; for example,
        // 262144 blocks of 4096 bytes give 1024 MB.
        return (stat.availableBlocks.toDouble() * stat.blockSize / BYTES_PER_MB).toInt()
    }

    /**
     * 位图按目标宽高缩放
     *
     */
    fun decodeSampledBitmap(path: String, reqWidth: Int, reqHeight: Int): Bitmap {
        // The first decode only fills outWidth and outHeight without allocating pixels, and the
        // second decodes at the computed sample size.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, options)

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        options.inJustDecodeBounds = false

        // decodeBitmapSafe catches this exception and returns null instead.
        return BitmapFactory.decodeFile(path, options)
            ?: throw IllegalArgumentException("Cannot decode image: $path")
    }

    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // The ratios use integer division and the larger one wins: 4000x3000 with 1000x1000
        // requested gives 4 and 3, so 4. An image smaller than requested gives 0, which
        // BitmapFactory treats as 1.
        val heightRatio = options.outHeight / reqHeight
        val widthRatio = options.outWidth / reqWidth

        return if (widthRatio > heightRatio) widthRatio else heightRatio
    }

    /**
     * 位图转 Base64
     *
     */
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        // Returns null for a null bitmap or on IOException; otherwise it returns the JPEG bytes at
        // quality 60 as line-wrapped Base64.
        var result: String? = null
        var baos: ByteArrayOutputStream? = null
        try {
            if (bitmap != null) {
                baos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos)

                baos.flush()
                baos.close()

                val bitmapBytes = baos.toByteArray()
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                baos?.flush()
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return result
    }

    /**
     * 安全回收位图
     *
     */
    fun recycleBitmap(bitmap: Bitmap?): Bitmap? {
        // Always returns null, so a caller can clear its reference in the same assignment.
        bitmap?.takeIf { !it.isRecycled }?.recycle()
        return null
    }

    /**
     * 安全解码位图
     *
     */
    fun decodeBitmapSafe(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // Returns null when decoding fails with OutOfMemoryError or IllegalArgumentException.
        var bitmap: Bitmap? = null
        try {
            bitmap = decodeSampledBitmap(path, reqWidth, reqHeight)

        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            recycleBitmap(bitmap)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * ImageSpan 位图创建
     *
     */
    fun buildImageSpan(context: Context, bitmap: Bitmap, path :String ): SpannableString {
        val text = "<img src=\"$path\" />"   // 替换的文本
        val spannable = SpannableString(text) // 创建一个用"file:///xxx.png"表示图片文本的 spannable 对象
        val span = ImageSpan(context, bitmap) // 关联位图和 span
        // The span covers the whole img tag text, so the bitmap is drawn in its place.
        spannable.setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)     // 用 ImageSpan 对象替换图片文本
        return spannable
    }

    /**
     * Bitmap 保存为 Jpg
     *
     */
    fun saveBitmapToFile(bm: Bitmap, compressMode :String): String {
        var path: String = FileUtil.getTempDir() + "/" + System.currentTimeMillis() + ".jpg"

        try {
            // Any mode other than "compress" (quality 75) or "original" (quality 100) writes
            // nothing, leaving an empty file whose path is still returned.
            BufferedOutputStream(FileOutputStream(File(path))).use { bos ->
                if(compressMode == "compress"){
                    bm.compress(Bitmap.CompressFormat.JPEG, 75, bos)
                }else if(compressMode == "original"){
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, bos)
                }
                bos.flush()
                bos.close()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // An empty path tells the caller that the write failed.
            path = ""
        }
        return path
    }
}
