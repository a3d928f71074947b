/*
 * Launches the system camera and the UCrop crop screen for one Activity. Both write into a fresh
 * timestamped .jpg in the temp dir that is kept in photoFile. Results come back through the
 * Activity's onActivityResult under captureRequestCode or cropRequestCode, and the caller then
 * reads photoFile. prepareOutputFile must succeed before dispatchCaptureIntent runs, as takePhoto
 * and startCrop both ensure.
 */
package com.elmetro.ring.activity.album.tool

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.elmetro.ring.activity.diary.CropActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.FileUtil
import com.elmetro.ring.util.PermissionUtil
import com.kevin.crop.UCrop
import java.io.File

class MyMediaTool(private val activity: Activity) {

    companion object {
        val captureRequestCode = 101
        val cropRequestCode = 103
    }

    /**
     * Replaced by each prepareOutputFile call, so it points at the file of the latest capture or
     * crop only.
     */
    var photoFile: File? = null

    fun takePhoto() {
        // On API 23 and later, stops when PermissionUtil.requestCamera returns false; the capture
        // is not started here afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtil.requestCamera(activity)) {
            return
        }
        if (!prepareOutputFile()) return
        dispatchCaptureIntent()
    }

    /**
     * Returns false and shows a toast when external storage is not mounted, leaving photoFile as
     * it was. Otherwise the path is temp dir, "/", current millis and ".jpg".
     */
    fun prepareOutputFile(): Boolean {
        if (!FileUtil.isExternalStorageMounted()) {
            AppUtil.showToastObject("当前无sd卡可操作")
            return false
        }
        photoFile = null
        val filePath = FileUtil.getTempDir() + "/" + System.currentTimeMillis() + ".jpg"
        photoFile = File(filePath)
        return true
    }
    
    fun dispatchCaptureIntent() {
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // With a null photoFile on API 24+, no EXTRA_OUTPUT is added.
            if (photoFile != null) {
                val photoUri = FileProvider.getUriForFile(activity, "com.elmetro.ring.fileProvider", photoFile!!)
                takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            }
        } else {
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
        }
        activity.startActivityForResult(takePhotoIntent, captureRequestCode)
    }

    /**
     * Crops sourceUri into a new photoFile at aspect xRatio:yRatio, capped at maxWidth by
     * maxHeight, shown in CropActivity.
     */
    fun startCrop(sourceUri: Uri, xRatio: Int, yRatio: Int, maxWidth: Int, maxHeight: Int) {
        if (!prepareOutputFile()) return
        UCrop.of(sourceUri, Uri.fromFile(photoFile))
            .withAspectRatio(xRatio.toFloat(), yRatio.toFloat())
            .withMaxResultSize(maxWidth, maxHeight)
            .withTargetActivity(CropActivity::class.java)
            .start(activity, cropRequestCode)
    }

}
