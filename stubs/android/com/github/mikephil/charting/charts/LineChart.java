// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting.charts.LineChart): draws one LineDataSet on a Canvas
// with x labels, y labels, fill, circles and a marker at the touched entry. No zooming (the app turns it off).
// Real names for the one-letter calls (release build): b(int)=animateX, c(int)=animateY, B()=clear.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class LineChart extends View {
    private LineData mData;
    private String mDescription = "Description";
    private String mNoDataText = "No chart data available.";
    /**
     * mScaleEnabled, mPinchZoom and mAutoScaleMinMax are stored but never read, so this chart
     * never zooms and never rescales y to the visible entries, unlike MPAndroidChart, where these
     * settings turn on scale and pinch gestures and y rescaling to the visible range.
     */
    private boolean mDragEnabled = true, mScaleEnabled = true, mPinchZoom, mAutoScaleMinMax, mDrawGridBackground = true;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private MarkerView mMarkerView;
    /**
     * The legend is kept only so its settings can be applied and is never drawn, whereas
     * MPAndroidChart draws it when it is enabled.
     */
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(), mAxisRight = new YAxis();
    private Highlight mHighlight;
    private float mPhaseX = 1f, mPhaseY = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private float minY, maxY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) { mData = data; mHighlight = null; invalidate(); }
    public LineData getData() { return mData; }
    public void clear() { mData = null; mHighlight = null; invalidate(); }
    public void setDescription(String desc) { mDescription = desc; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { mScaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { mAutoScaleMinMax = enabled; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setGridBackgroundColor(int color) { mGridBackgroundColor = color; }
    public void setMarkerView(MarkerView v) { mMarkerView = v; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void animateX(int durationMillis) { animatePhase(true, durationMillis); }
    public void animateY(int durationMillis) { animatePhase(false, durationMillis); }

    private void animatePhase(final boolean x, int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            if (x) mPhaseX = (float) a.getAnimatedValue(); else mPhaseY = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    private float xPos(int index) {
        int count = mData.getXVals().size();
        return count <= 1 ? content.centerX() : content.left + index * content.width() / (count - 1);
    }

    private float yPos(float value) {
        return content.bottom - (value - minY) / (maxY - minY) * content.height() * mPhaseY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null || content.width() <= 0) return false;
        int action = event.getActionMasked();
        // A drag never pans the chart here; when drag is enabled, a moving finger only moves the
        // highlight to the nearest entry, while in MPAndroidChart drag pans a zoomed chart.
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && mDragEnabled)) {
            int count = mData.getXVals().size();
            int index = count <= 1 ? 0 : Math.round((event.getX() - content.left) / content.width() * (count - 1));
            Entry e = mData.getDataSet().getEntryForXIndex(Math.max(0, Math.min(count - 1, index)));
            mHighlight = e == null ? null : new Highlight(e.getXIndex(), 0);
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        paint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getXVals().isEmpty()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        LineDataSet set = mData.getDataSet();
        List<Entry> entries = set.getYVals();
        List<String> xVals = mData.getXVals();
        YAxis axis = mAxisRight.isEnabled() || !mAxisLeft.isEnabled() ? mAxisRight : mAxisLeft;
        minY = Float.MAX_VALUE;
        maxY = -Float.MAX_VALUE;
        for (Entry e : entries) {
            minY = Math.min(minY, e.getVal());
            maxY = Math.max(maxY, e.getVal());
        }
        if (entries.isEmpty()) { minY = 0; maxY = 1; }
        float space = Math.max(maxY - minY, 1f) * 0.1f;
        minY = axis.isStartAtZeroEnabled() ? Math.min(0, minY) : minY - space;
        maxY += space;

        // content area: room for the y labels of each enabled axis and for the x labels
        int labelCount = axis.getLabelCount();
        paint.setTextSize(dp(axis.getTextSize()));
        float labelWidth = 0;
        for (int i = 0; i < labelCount; i++) {
            labelWidth = Math.max(labelWidth, paint.measureText(axis.getFormattedLabel(minY + i * (maxY - minY) / (labelCount - 1))));
        }
        float pad = dp(10), xLabelHeight = mXAxis.isEnabled() ? dp(mXAxis.getTextSize()) + dp(mXAxis.getYOffset()) : 0;
        // Only TOP puts the labels above the content; BOTH_SIDED and the two inside positions are
        // all drawn like BOTTOM, unlike MPAndroidChart, which draws labels on both sides or inside
        // the content for them.
        boolean xTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        content.set(pad + (mAxisLeft.isEnabled() ? labelWidth + dp(mAxisLeft.getYOffset()) : 0), pad + (xTop ? xLabelHeight : 0),
                getWidth() - pad - (mAxisRight.isEnabled() ? labelWidth + dp(mAxisRight.getYOffset()) : 0),
                getHeight() - pad - (xTop ? 0 : xLabelHeight));
        if (mDrawGridBackground) {
            paint.setColor(mGridBackgroundColor);
            c.drawRect(content, paint);
        }
        drawYAxis(c, mAxisLeft, true);
        drawYAxis(c, mAxisRight, false);
        drawXAxis(c, xVals, xTop);

        // the line up to the animated x phase
        float lastX = content.left + mPhaseX * content.width();
        Path line = new Path();
        float firstX = 0, prevX = 0, prevY = 0, endX = 0;
        boolean started = false;
        // Cubic mode bends each segment with control points a third of the way along at the two
        // end heights, not with MPAndroidChart's cubic-intensity curve through the neighbouring
        // points.
        for (Entry e : entries) {
            float x = xPos(e.getXIndex()), y = yPos(e.getVal());
            if (x > lastX + 0.5f) break;
            if (!started) { line.moveTo(x, y); firstX = x; started = true; }
            else if (set.isDrawCubicEnabled()) line.cubicTo(prevX + (x - prevX) / 3, prevY, x - (x - prevX) / 3, y, x, y);
            else line.lineTo(x, y);
            prevX = x; prevY = y; endX = x;
        }
        if (started && set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            fill.lineTo(endX, content.bottom);
            fill.lineTo(firstX, content.bottom);
            fill.close();
            paint.setColor(set.getFillColor());
            paint.setAlpha(set.getFillAlpha());
            c.drawPath(fill, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(set.getColor());
        c.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(9));
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : entries) {
            float x = xPos(e.getXIndex()), y = yPos(e.getVal());
            if (x > lastX + 0.5f) break;
            paint.setColor(set.getCircleColor());
            c.drawCircle(x, y, dp(4), paint);
            if (set.isDrawCircleHoleEnabled()) {
                paint.setColor(Color.WHITE);
                c.drawCircle(x, y, dp(2), paint);
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getColor());
                c.drawText(String.format("%.1f", e.getVal()), x, y - dp(6), paint);
            }
        }

        if (mHighlight != null) {
            Entry e = set.getEntryForXIndex(mHighlight.getXIndex());
            if (e != null) {
                float x = xPos(e.getXIndex()), y = yPos(e.getVal());
                if (set.isDrawHighlightIndicatorsEnabled()) {
                    paint.setColor(set.getHighLightColor());
                    paint.setStrokeWidth(dp(1));
                    c.drawLine(x, content.top, x, content.bottom, paint);
                    c.drawLine(content.left, y, content.right, y, paint);
                }
                if (mMarkerView != null) {
                    mMarkerView.refreshContent(e, mHighlight);
                    mMarkerView.draw(c, x, y);
                }
            }
        }
        if (mDescription != null && !mDescription.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(dp(9));
            paint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(mDescription, getWidth() - pad, getHeight() - pad, paint);
        }
    }

    private void drawYAxis(Canvas c, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        int count = axis.getLabelCount();
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? content.left - dp(axis.getYOffset()) : content.right + dp(axis.getYOffset());
        for (int i = 0; i < count; i++) {
            float value = minY + i * (maxY - minY) / (count - 1);
            float y = content.bottom - i * content.height() / (count - 1);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(axis.getGridColor());
                c.drawLine(content.left, y, content.right, y, paint);
            }
            paint.setColor(axis.getTextColor());
            c.drawText(axis.getFormattedLabel(value), x, y + paint.getTextSize() / 3, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getGridColor());
            float ax = left ? content.left : content.right;
            c.drawLine(ax, content.top, ax, content.bottom, paint);
        }
    }

    private void drawXAxis(Canvas c, List<String> xVals, boolean top) {
        if (!mXAxis.isEnabled()) return;
        paint.setTextSize(dp(mXAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        int skip = mXAxis.getLabelsToSkip();
        if (skip < 0) {
            float widest = 0;
            for (String s : xVals) widest = Math.max(widest, paint.measureText(s) + dp(4));
            skip = Math.max(0, (int) Math.ceil(widest * xVals.size() / Math.max(1f, content.width())) - 1);
        }
        float y = top ? content.top - dp(mXAxis.getYOffset()) : content.bottom + dp(mXAxis.getYOffset()) + paint.getTextSize();
        for (int i = 0; i < xVals.size(); i += skip + 1) {
            float x = xPos(i);
            if (mXAxis.isDrawGridLinesEnabled()) {
                paint.setColor(mXAxis.getGridColor());
                c.drawLine(x, content.top, x, content.bottom, paint);
            }
            String label = xVals.get(i) == null ? "" : xVals.get(i);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                float half = paint.measureText(label) / 2;
                x = Math.max(half, Math.min(getWidth() - half, x));
            }
            paint.setColor(mXAxis.getTextColor());
            c.drawText(label, x, y, paint);
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            paint.setColor(mXAxis.getGridColor());
            float ay = top ? content.top : content.bottom;
            c.drawLine(content.left, ay, content.right, ay, paint);
        }
    }
}
