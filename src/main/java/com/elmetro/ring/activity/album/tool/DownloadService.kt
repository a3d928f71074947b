/*
 * Downloads one image URL to a file at original size through Glide and reports the outcome to a
 * listener. The get call blocks, so run belongs on a background thread.
 */
package com.elmetro.ring.activity.album.tool

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import java.io.File

internal class DownloadService(private val context: Context, private val url: String, private val listener: DownloadPicListener) :
        Runnable {

    override fun run() {
        var imgFile: File? = null
        try {
            imgFile = Glide.with(context)
                    .download(url)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (imgFile != null) {
                listener.onDownloadSucceeded(imgFile)
            } else {
                listener.onDownloadFailed()
            }

        }
    }

    interface DownloadPicListener {
        fun onDownloadSucceeded(file: File)

        fun onDownloadFailed()
    }
}
