package com.dratadex.drz.okhttp;

/**
 * Overall upload progress in percent.
 */
public interface UploadProgressListener {
    void onUploadProgress(int progress);
}
