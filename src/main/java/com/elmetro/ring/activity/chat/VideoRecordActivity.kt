/*
 * Records a short video with one button. While the recorder has no file, a tap starts recording
 * and relabels the button; once it has one, a tap finishes recording. Either the recorder's
 * callback, moved to the UI thread, or the finishing tap returns RESULT_OK with the file path and
 * closes the screen.
 */
package com.elmetro.ring.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity

/**
 * 拍摄小视频（最长 10 秒），视频路径以 videoPath 返回给聊天
 */
class VideoRecordActivity : BaseActivity() {

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_video_record)
        initToolbar("小视频")
        val recorder = findViewById<MyMovieRecorderView>(R.id.movie_recorder)
        val record = findViewById<TextView>(R.id.tv_record)
        record.setOnClickListener {
            if (recorder.recordFile == null) {
                record.text = "完成"
                recorder.startRecording { runOnUiThread { done(recorder) } }
            } else {
                recorder.finishRecording()
                done(recorder)
            }
        }
    }

    private fun done(recorder: MyMovieRecorderView) {
        // Both paths can reach here, and the isFinishing check lets only the first one set a
        // result.
        if (isFinishing) return
        setResult(Activity.RESULT_OK, Intent().putExtra("videoPath", recorder.recordFile.path))
        finish()
    }
}
