/*
 * Downloads an APK from the URL in the start intent into a fixed temp file and reports the outcome
 * through EventBus MainEvent objects. onHandleIntent runs on the IntentService worker thread and
 * calls downloadFile, which resets the shared counters, streams the body to disk and sets
 * downloadSucceeded. While bytes are copied, progressRunnable reposts itself every 1.5 seconds and
 * publishes a percentage from totalSize and downloadedSize. It stops when onHandleIntent removes
 * it after posting the complete or failed event.
 */
package com.elmetro.ring.activity.main

import android.app.IntentService
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import com.elmetro.ring.activity.main.event.MainEvent
import com.elmetro.ring.util.FileUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import org.greenrobot.eventbus.EventBus

/**
 * 下载 apk 安装包，并通过 EventBus 发送下载进度
 */
class DownloadApkService : IntentService("com.example.app") {

    private var totalSize = 0
    private var downloadedSize = 0
    /**
     * Set only by downloadFile after the whole body is copied; onHandleIntent reads it to choose
     * the complete or failed event.
     */
    var downloadSucceeded = false

    /**
     * Bound to the looper of the thread that creates the service, so progress posts run there, not
     * on the download thread.
     */
    private val handler = Handler()
    private val progressRunnable = object : Runnable {
        override fun run() {
            // Widening to Long before multiplying keeps large files from overflowing Int, e.g.
            // 30,000,000 of 40,000,000 bytes gives 3,000,000,000 / 40,000,000 = 75.
            val loadedPercent = (downloadedSize.toLong() * 100 / totalSize).toInt()
            val event = MainEvent()
            event.action = downloadingAction
            // The percentage travels in unreadCount for downloading events.
            event.unreadCount = loadedPercent
            EventBus.getDefault().post(event)

            handler.postDelayed(this, 1500)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val url = intent?.extras?.getString("url")
        // A missing or empty url posts no event at all.
        if (!TextUtils.isEmpty(url)) {
            val file = File(FileUtil.getTempDir(), "app_update.apk")
            downloadFile(url!!, file)
            if (downloadSucceeded) {
                val event = MainEvent()
                event.action = downloadCompleteAction
                event.themeUrl = file.path
                EventBus.getDefault().post(event)
            } else {
                val event = MainEvent()
                event.action = downloadFailedAction
                EventBus.getDefault().post(event)
            }
            handler.removeCallbacks(progressRunnable)
        }
    }

    private fun downloadFile(url: String, desFile: File) {
        // Counters are reset because one service instance can handle several intents in turn.
        totalSize = 0
        downloadedSize = 0
        downloadSucceeded = false
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(desFile)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // downloadSucceeded stays false here, so the caller posts the failed event.
            return
        }

        var inputStream: InputStream? = null
        try {
            val httpConnection = URL(url).openConnection() as HttpURLConnection
            httpConnection.requestMethod = "GET"
            httpConnection.readTimeout = 10000
            httpConnection.connectTimeout = 3000
            val contentLength = httpConnection.getHeaderField("Content-Length")
            // A missing or non-numeric Content-Length throws NumberFormatException, caught below,
            // so the download counts as failed.
            totalSize = Integer.valueOf(contentLength)!!
            inputStream = httpConnection.inputStream
            val httpResponseCode = httpConnection.responseCode
            if (httpResponseCode == 200) {
                handler.post(progressRunnable)
                val buffer = ByteArray(8 * 1024)
                var count = 0
                // read returns -1 at end of stream; only real byte counts are written and added to
                // downloadedSize.
                while (count != -1) {
                    count = inputStream!!.read(buffer)
                    if (count != -1) {
                        fos!!.write(buffer, 0, count)
                        downloadedSize += count
                    }
                }
                downloadSucceeded = true
            } else {
                Log.e(tag, "服务器返回码$httpResponseCode")
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        } finally {
            try {
                if (fos != null) {
                    fos.close()
                }
                if (inputStream != null) {
                    inputStream.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        private val tag = DownloadApkService::class.java.simpleName
        var downloadingAction = "downloading_apk"
        var downloadCompleteAction = "download_apk_complete"
        var downloadFailedAction = "download_apk_failed"
    }
}
