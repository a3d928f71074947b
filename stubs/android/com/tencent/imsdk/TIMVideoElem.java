/*
 * Stand-in for the Tencent IM SDK's TIMVideoElem (com.tencent.imsdk), which this build cannot use
 * (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * A short video, by the path of its file (the in-process cloud shares this device's files).
 */
package com.tencent.imsdk;

public class TIMVideoElem extends TIMElem {
    private String videoPath = "";

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Video;
    }
}
