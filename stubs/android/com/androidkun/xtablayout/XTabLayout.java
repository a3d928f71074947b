// Stand-in for XTabLayout (com.androidkun.xtablayout.XTabLayout): a row of tabs, each a text or a custom view, with
// an underline under the selected one, kept in step with a ViewPager. Real names for the one-letter calls (release
// build): b()=removeAllTabs; listener a(Tab)=onTabSelected, b(Tab)=onTabUnselected, c(Tab)=onTabReselected.
package com.androidkun.xtablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its tabs in a list mirrored by a LinearLayout strip inside the scroll view, with one
 * selected tab whose text colour, selected state and underline are refreshed by updateTabViews and
 * dispatchDraw. All selection goes through selectTab, which notifies the listener, moves a linked
 * ViewPager and scrolls the tab toward the middle; setupWithViewPager builds one tab per page and
 * follows page changes.
 */
public class XTabLayout extends HorizontalScrollView {
    public static final int MODE_SCROLLABLE = 0;
    public static final int MODE_FIXED = 1;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private final XTabLayout parent;
        private final FrameLayout view;
        private final TextView textView;
        private CharSequence text;
        private View customView;
        private int position = -1;

        Tab(XTabLayout parent) {
            this.parent = parent;
            view = new FrameLayout(parent.getContext());
            textView = new TextView(parent.getContext());
            textView.setGravity(Gravity.CENTER);
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            textView.setPadding(pad, 0, pad, 0);
            view.addView(textView, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
            view.setOnClickListener(v -> select());
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            textView.setText(text);
            return this;
        }

        public CharSequence getText() { return text; }

        public Tab setCustomView(View custom) {
            customView = custom;
            view.removeAllViews();
            view.addView(custom != null ? custom : textView, new FrameLayout.LayoutParams(-2, -1, Gravity.CENTER));
            parent.updateTabViews();
            return this;
        }

        public View getCustomView() { return customView; }

        public int getPosition() { return position; }

        public boolean isSelected() { return parent.selected == this; }

        public void select() { parent.selectTab(this); }
    }

    private final LinearLayout strip;
    private final List<Tab> tabs = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private Tab selected;
    private OnTabSelectedListener listener;
    private ViewPager viewPager;
    private int mode = MODE_FIXED;
    private int normalColor = 0xFF666666, selectedColor = 0xFFE94E77;

    public XTabLayout(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet goes only to the superclass and no tab attributes are read from it, unlike
     * XTabLayout, which takes its mode, colours and indicator from styled XML attributes.
     */
    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(-1, -1));
        setFillViewport(true);
    }

    public Tab newTab() { return new Tab(this); }

    public void addTab(Tab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view);
        updateTabViews();
        if (selected == null) selectTab(tab);
    }

    public void removeAllTabs() {
        tabs.clear();
        strip.removeAllViews();
        selected = null;
    }

    public Tab getTabAt(int index) { return index >= 0 && index < tabs.size() ? tabs.get(index) : null; }

    public int getTabCount() { return tabs.size(); }

    public void setTabTextColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
        updateTabViews();
    }

    public void setTabMode(int mode) {
        this.mode = mode;
        updateTabViews();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) { this.listener = listener; }

    /** One tab per page, titled by the adapter; the selected tab follows the pager and the pager follows the tabs. */
    public void setupWithViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllTabs();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) addTab(newTab().setText(adapter.getPageTitle(i)));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (viewPager == pager && position < tabs.size()) selectTab(tabs.get(position));
            }
        });
        if (pager.getCurrentItem() < tabs.size()) selectTab(tabs.get(pager.getCurrentItem()));
    }

    void selectTab(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            if (listener != null && tab != null) listener.onTabReselected(tab);
            return;
        }
        selected = tab;
        updateTabViews();
        if (old != null && listener != null) listener.onTabUnselected(old);
        if (tab == null) return;
        if (viewPager != null && viewPager.getCurrentItem() != tab.position) viewPager.setCurrentItem(tab.position);
        if (listener != null) listener.onTabSelected(tab);
        smoothScrollTo(Math.max(0, tab.view.getLeft() - (getWidth() - tab.view.getWidth()) / 2), 0);
    }

    void updateTabViews() {
        for (Tab t : tabs) {
            boolean on = t == selected;
            t.textView.setTextColor(on ? selectedColor : normalColor);
            t.view.setSelected(on);
            if (t.customView != null) t.customView.setSelected(on);
            t.view.setLayoutParams(mode == MODE_FIXED ? new LinearLayout.LayoutParams(0, -1, 1f) : new LinearLayout.LayoutParams(-2, -1));
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selected == null) return;
        // The underline here is always 2dp high and uses the selected text colour, whereas
        // XTabLayout gives the indicator its own colour and height settings.
        float h = 2 * getResources().getDisplayMetrics().density;
        indicatorPaint.setColor(selectedColor);
        canvas.drawRect(selected.view.getLeft(), getHeight() - h, selected.view.getRight(), getHeight(), indicatorPaint);
    }
}
