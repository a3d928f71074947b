/*
 * Resolves the app's external-storage directories and copies files. getTempDir and getPicDir call
 * mkdirs on every call before returning the path; mkdirs does nothing once the directory exists.
 */
package com.elmetro.ring.util

import android.os.Environment
import java.io.File

/**
 * 应用在外部存储上的目录：临时文件放在 appStorageDir/temp，保存的图片放在 drataDexDir/pictures
 */
object FileUtil {

    @JvmStatic
    fun isExternalStorageMounted(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    @JvmStatic
    fun getTempDir(): String = ensureDir(Constants.appStorageDir + File.separator + "temp")

    @JvmStatic
    fun getPicDir(): String = ensureDir(Constants.drataDexDir + "pictures")

    @JvmStatic
    fun copyFile(src: File, dst: File) {
        dst.parentFile?.mkdirs()
        src.copyTo(dst, true)
    }

    private fun ensureDir(path: String): String {
        File(path).mkdirs()
        return path
    }
}
