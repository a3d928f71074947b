// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.components.YAxis). Real names for the one-letter
// calls (release build): a(int,boolean)=setLabelCount, i(boolean)=setStartAtZero.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis extends AxisBase {
    private int mLabelCount = 6;
    /**
     * Never read: the chart always spaces exactly mLabelCount labels evenly, which MPAndroidChart
     * does only when force is true.
     */
    private boolean mForceLabels = false;
    private boolean mStartAtZero = true;
    private YAxisValueFormatter mFormatter;

    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }
    public int getLabelCount() { return mLabelCount; }
    public boolean isForceLabelsEnabled() { return mForceLabels; }
    public void setStartAtZero(boolean startAtZero) { mStartAtZero = startAtZero; }
    public boolean isStartAtZeroEnabled() { return mStartAtZero; }
    public void setValueFormatter(YAxisValueFormatter f) { mFormatter = f; }

    public String getFormattedLabel(float value) {
        return mFormatter != null ? mFormatter.getFormattedValue(value, this) : String.valueOf(Math.round(value));
    }
}
