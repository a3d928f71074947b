// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.ComponentBase): settings shared by the
// legend and the axes. Real names for the one-letter calls (release build): e(boolean)=setEnabled,
// e(float)=setTextSize, c(int)=setTextColor, d(float)=setYOffset.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = 10f;
    protected int mTextColor = 0xFF000000;
    protected float mYOffset = 5f;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    /** Text size in dp. */
    public void setTextSize(float size) { mTextSize = size; }
    public float getTextSize() { return mTextSize; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    /** Distance in dp between the labels and the chart content. */
    public void setYOffset(float yOffset) { mYOffset = yOffset; }
    public float getYOffset() { return mYOffset; }
}
