// Stand-in for the crop module (com.kevin.crop.view.OverlayView): dims the view outside the crop frame (a rectangle
// or an oval) and draws the frame and its grid when asked.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OverlayView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF frame = new RectF();
    private int dimmedColor = 0x8C000000;
    private boolean ovalDimmedLayer, showCropFrame = true, showCropGrid = true;

    public OverlayView(Context context) {
        this(context, null);
    }

    /**
     * The attrs reach only View here, so the dim colour, grid and frame styles stay at these
     * defaults, whereas uCrop's OverlayView reads them from XML attributes.
     */
    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimmedColor(int color) { dimmedColor = color; invalidate(); }
    public void setOvalDimmedLayer(boolean oval) { ovalDimmedLayer = oval; invalidate(); }
    public void setShowCropFrame(boolean show) { showCropFrame = show; invalidate(); }
    public void setShowCropGrid(boolean show) { showCropGrid = show; invalidate(); }

    /** Set by UCropView just before this view is drawn. */
    void setCropRect(RectF rect) {
        frame.set(rect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame.isEmpty()) return;
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (ovalDimmedLayer) path.addOval(frame, Path.Direction.CW); else path.addRect(frame, Path.Direction.CW);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(dimmedColor);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
        if (showCropGrid) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3, y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
        if (showCropFrame) {
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            canvas.drawRect(frame, paint);
        }
    }
}
