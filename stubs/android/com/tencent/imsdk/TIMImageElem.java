/*
 * Stand-in for the Tencent IM SDK's TIMImageElem (com.tencent.imsdk), which this build cannot use
 * (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * A picture, by the path of its file (the in-process cloud shares this device's files).
 */
package com.tencent.imsdk;

public class TIMImageElem extends TIMElem {
    private String path = "";

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }
}
