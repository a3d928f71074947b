package com.dratadex.drz.okhttp;

/**
 * Progress of one file in a multi-file upload.
 */
public interface ProgressListener {
    void onProgress(int index, long current, long total, boolean done);
}
