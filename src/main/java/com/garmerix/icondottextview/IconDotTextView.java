package com.garmerix.icondottextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 图标 + 文字，图标角上可显示带数字的圆点（未读提示）。
 * direction 决定图标与文字的排列（row、column 及其反向），spacing 为两者间距。
 */
public class IconDotTextView extends LinearLayout {

    private static final int ROW = 0, COLUMN = 1, ROW_REVERSE = 2, COLUMN_REVERSE = 3;
    private static final int ALIGN_LEFT = 0, ALIGN_RIGHT = 1, ALIGN_TOP = 2, ALIGN_BOTTOM = 3;

    private final FrameLayout iconLayout;
    private final ImageView iconView;
    private final TextView dotView;
    private final TextView textView;
    private final GradientDrawable dotBackground = new GradientDrawable();
    private int direction = COLUMN;
    private int spacing;
    private int dotSize;

    public IconDotTextView(Context context) {
        this(context, null);
    }

    public IconDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        iconLayout = new FrameLayout(context);
        iconView = new ImageView(context);
        dotView = new TextView(context);
        textView = new TextView(context);
        iconLayout.setClipChildren(false);
        setClipChildren(false);
        iconLayout.addView(iconView);
        iconLayout.addView(dotView);
        dotView.setGravity(Gravity.CENTER);
        dotView.setIncludeFontPadding(false);
        dotBackground.setShape(GradientDrawable.OVAL);
        dotView.setBackground(dotBackground);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconDotTextView);
        int iconSize = a.getDimensionPixelSize(R.styleable.IconDotTextView_icon_size,
                getResources().getDimensionPixelSize(R.dimen.default_icon_size));
        int iconWidth = a.getDimensionPixelSize(R.styleable.IconDotTextView_icon_width, iconSize);
        int iconHeight = a.getDimensionPixelSize(R.styleable.IconDotTextView_icon_height, iconSize);
        direction = a.getInt(R.styleable.IconDotTextView_direction, COLUMN);
        spacing = a.getDimensionPixelSize(R.styleable.IconDotTextView_spacing, 0);
        dotSize = a.getDimensionPixelSize(R.styleable.IconDotTextView_dot_size,
                getResources().getDimensionPixelSize(R.dimen.default_dot_size));
        dotBackground.setColor(a.getColor(R.styleable.IconDotTextView_dot_color, Color.RED));
        dotView.setTextColor(a.getColor(R.styleable.IconDotTextView_dot_textColor, Color.WHITE));
        dotView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.IconDotTextView_dot_textSize,
                getResources().getDimension(R.dimen.default_dot_text_size)));
        dotView.setText(a.getString(R.styleable.IconDotTextView_dot_text));
        dotView.setVisibility(a.getBoolean(R.styleable.IconDotTextView_dot_visible, false) ? VISIBLE : GONE);
        int alignTo = a.getInt(R.styleable.IconDotTextView_dot_alignTo, ALIGN_RIGHT);
        int alignToIcon = a.getInt(R.styleable.IconDotTextView_dot_alignToIcon, ALIGN_TOP);
        Drawable icon = a.getDrawable(R.styleable.IconDotTextView_icon);
        if (icon != null) iconView.setImageDrawable(icon);
        textView.setText(a.getString(R.styleable.IconDotTextView_text));
        textView.setTextColor(a.getColor(R.styleable.IconDotTextView_textColor, Color.DKGRAY));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.IconDotTextView_textSize,
                getResources().getDimension(R.dimen.default_text_size)));
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dotSize, dotSize, dotGravity(alignTo) | dotGravity(alignToIcon));
        dotParams.setMargins(a.getDimensionPixelSize(R.styleable.IconDotTextView_dot_marginLeft, 0),
                a.getDimensionPixelSize(R.styleable.IconDotTextView_dot_marginTop, 0),
                a.getDimensionPixelSize(R.styleable.IconDotTextView_dot_marginRight, 0),
                a.getDimensionPixelSize(R.styleable.IconDotTextView_dot_marginBottom, 0));
        a.recycle();

        dotView.setLayoutParams(dotParams);
        iconView.setLayoutParams(new FrameLayout.LayoutParams(iconWidth, iconHeight, Gravity.CENTER));
        layoutChildren();
    }

    private static int dotGravity(int align) {
        switch (align) {
            case ALIGN_LEFT: return Gravity.START;
            case ALIGN_TOP: return Gravity.TOP;
            case ALIGN_BOTTOM: return Gravity.BOTTOM;
            default: return Gravity.END;
        }
    }

    private void layoutChildren() {
        removeAllViews();
        setOrientation(direction == ROW || direction == ROW_REVERSE ? HORIZONTAL : VERTICAL);
        boolean reverse = direction == ROW_REVERSE || direction == COLUMN_REVERSE;
        View first = reverse ? textView : iconLayout;
        View second = reverse ? iconLayout : textView;
        addView(first, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (getOrientation() == HORIZONTAL) lp.leftMargin = spacing;
        else lp.topMargin = spacing;
        addView(second, lp);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconSize(int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iconView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        iconView.setLayoutParams(lp);
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        layoutChildren();
    }

    /** @param colorRes 颜色资源 id */
    public void setTextColor(int colorRes) {
        textView.setTextColor(getResources().getColor(colorRes));
    }

    /** @param size 单位 sp */
    public void setTextSize(float size) {
        textView.setTextSize(size);
    }

    public void setDotVisibility(boolean visible) {
        dotView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDotText(String text) {
        dotView.setText(text);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dotView.getLayoutParams();
        lp.width = text == null || text.isEmpty() ? dotSize : FrameLayout.LayoutParams.WRAP_CONTENT;
        lp.height = text == null || text.isEmpty() ? dotSize : FrameLayout.LayoutParams.WRAP_CONTENT;
        int pad = text == null || text.isEmpty() ? 0 : dotSize / 4;
        dotView.setPadding(pad * 2, pad, pad * 2, pad);
        dotView.setLayoutParams(lp);
    }

    public void setDotSize(int size) {
        dotSize = size;
        setDotText(dotView.getText().toString());
    }

    public void setDotMargin(int left, int top, int right, int bottom) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dotView.getLayoutParams();
        lp.setMargins(left, top, right, bottom);
        dotView.setLayoutParams(lp);
    }
}
