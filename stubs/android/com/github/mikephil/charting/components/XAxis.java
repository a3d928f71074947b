// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.XAxis). Real names for the one-letter
// calls (release build): f(boolean)=setAvoidFirstLastClipping, e(int)=setLabelsToSkip.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    private boolean mAvoidFirstLastClipping = false;
    private int mLabelsToSkip = -1;

    public void setPosition(XAxisPosition pos) { mPosition = pos; }
    public XAxisPosition getPosition() { return mPosition; }
    public void setAvoidFirstLastClipping(boolean enabled) { mAvoidFirstLastClipping = enabled; }
    public boolean isAvoidFirstLastClippingEnabled() { return mAvoidFirstLastClipping; }
    /** Number of labels left out between two drawn labels; negative lets the chart choose. */
    public void setLabelsToSkip(int count) { mLabelsToSkip = count; }
    public int getLabelsToSkip() { return mLabelsToSkip; }
}
