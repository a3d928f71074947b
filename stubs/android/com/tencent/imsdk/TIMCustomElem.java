/*
 * Stand-in for the Tencent IM SDK's TIMCustomElem (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 * An element of the app's own data.
 */
package com.tencent.imsdk;

public class TIMCustomElem extends TIMElem {
    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public TIMElemType getType() {
        return TIMElemType.Custom;
    }
}
