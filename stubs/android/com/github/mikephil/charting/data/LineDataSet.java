// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.data.LineDataSet): the entries of one line and how
// it is drawn. Real names for the one-letter calls (release build): l(int)=setColor, a(boolean)=setDrawCubic,
// b(int)=setCircleColor, f(boolean)=setDrawValues, c(boolean)=setDrawCircleHole, d(boolean)=setDrawFilled,
// g(boolean)=setDrawHighlightIndicators, p(int)=setFillAlpha, o(int)=setFillColor, c(int)=setHighLightColor.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mYVals;
    private final String mLabel;
    private int color = 0xFF8CEAFF, circleColor = 0xFF8CEAFF, fillColor = 0xFF8CEAFF, highLightColor = 0xFFBB73FF;
    private int fillAlpha = 85;
    private boolean drawCubic, drawValues = true, drawCircleHole = true, drawFilled, drawHighlightIndicators = true;

    public LineDataSet(List<Entry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<Entry> getYVals() { return mYVals; }
    public String getLabel() { return mLabel; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setDrawCubic(boolean enabled) { drawCubic = enabled; }
    public boolean isDrawCubicEnabled() { return drawCubic; }
    public void setCircleColor(int color) { circleColor = color; }
    public int getCircleColor() { return circleColor; }
    public void setDrawValues(boolean enabled) { drawValues = enabled; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public boolean isDrawCircleHoleEnabled() { return drawCircleHole; }
    public void setDrawFilled(boolean filled) { drawFilled = filled; }
    public boolean isDrawFilledEnabled() { return drawFilled; }
    public void setDrawHighlightIndicators(boolean enabled) { drawHighlightIndicators = enabled; }
    public boolean isDrawHighlightIndicatorsEnabled() { return drawHighlightIndicators; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public int getFillAlpha() { return fillAlpha; }
    public void setFillColor(int color) { fillColor = color; }
    public int getFillColor() { return fillColor; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public int getHighLightColor() { return highLightColor; }

    /** The entry with the x index nearest to the given one, or null when the set is empty. */
    public Entry getEntryForXIndex(int xIndex) {
        Entry best = null;
        for (Entry e : mYVals) {
            if (best == null || Math.abs(e.getXIndex() - xIndex) < Math.abs(best.getXIndex() - xIndex)) best = e;
        }
        return best;
    }
}
