/*
 * Launches camera, gallery and crop activities through intents. Their results come back to the
 * activity's `onActivityResult` under `requestCamera`, `requestPick` or `requestCrop`. Also
 * deletes files matching a pattern and rescans them, builds drawables with set bounds, and reads
 * image dimensions.
 */
package com.elmetro.ring.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import com.bumptech.glide.Glide
import com.elmetro.ring.DringApplication
import java.io.File

object ImageUtil {

    @JvmField
    val instance = this

    val requestCamera = 0x65
    val requestPick = 0x66
    val requestCrop = 0x67
    /**
     * Shared, mutable state: `startCrop` reads it when called as both `outputX` and `outputY`, so
     * it must be set beforehand. The default 400 requests a 400×400 result.
     */
    var cropSize = 400

    fun openCamera(activity: Activity, uri: Uri) {

        with(Intent(MediaStore.ACTION_IMAGE_CAPTURE)) {
            putExtra(MediaStore.EXTRA_OUTPUT, uri)

            activity.startActivityForResult(this, requestCamera)
        }
    }

    fun openGallery(activity: Activity, uri: Uri) {

        with(Intent(Intent.ACTION_PICK)) {
            setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            putExtra(MediaStore.EXTRA_OUTPUT, uri)

            activity.startActivityForResult(this, requestPick)
        }
    }

    fun startCrop(activity: Activity, uri: Uri) {

        with(Intent("com.android.camera.action.CROP")) {
            // The same `uri` is both input and output, so the cropped image overwrites the source.
            // `return-data` also asks for the bitmap in the result.
            setDataAndType(uri, "image/*")
            putExtra(MediaStore.EXTRA_OUTPUT, uri)

            putExtra("crop", true)
            putExtra("aspectX", 1)
            putExtra("aspectY", 1)
            putExtra("outputX", cropSize)
            putExtra("outputY", cropSize)
            putExtra("return-data", true)

            activity.startActivityForResult(this, requestCrop)
        }
    }

    fun scanMediaFile(context : Context, file : File) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(file)

        context.sendBroadcast(intent)
    }

    fun removeWithPrefixExcept(context: Context, folderPath: String, regularExpression: String, ex : File?) {

        // `containsMatchIn` matches anywhere in the name unless the pattern is anchored with `^`.
        // `listFiles` returns null when the path is not a readable directory, and then nothing
        // happens.
        val files = File(folderPath).listFiles { _, filename -> regularExpression.toRegex().containsMatchIn(filename) }

        files?.forEach {
            // The exception compares names only. A matching file is still rescanned when
            // `delete()` fails.
            if(ex == null || it.name != ex.name) {
                if(!it.delete())
                    Logger.logDebug("Can't remove ${it.absolutePath}")

                scanMediaFile(context, it)
            }
        }
    }

    fun getResourceDrawable(resId : Int): Drawable {

        val drawable = DringApplication.context.appContext.resources.getDrawable(resId)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)

        return drawable
    }

    fun getSquareDrawable(resId : Int, size : Int) = getSizedDrawable(resId, size, size)

    fun getSizedDrawable(resId : Int, w : Int, h : Int): Drawable {

        val drawable = DringApplication.context.appContext.resources.getDrawable(resId)
        drawable.setBounds(0, 0, w, h)

        return drawable
    }

    fun getFileImageSize(path : String) : IntArray {

        val options = BitmapFactory.Options()
        // With this flag, decoding returns null and only fills `outWidth` and `outHeight`. Both
        // are -1 if the file cannot be decoded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        return intArrayOf(options.outWidth, options.outHeight)
    }

    fun getImageWidthHeight(context : Context, path : String) : IntArray {

        var result : IntArray = intArrayOf()

        // submit().get() blocks until the load ends, so callers must be off the main thread.
        Glide.with(context)
            .asBitmap()
            .load(path)
            .submit()
            .get()
            .let { resource ->
                result = intArrayOf(resource.width, resource.height)
            }

        return result
    }
}
