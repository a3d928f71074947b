/*
 * Pages a ViewPager forward on a timer: a Runnable posted to a main-looper Handler calls
 * scrollToNext and reposts itself every interval milliseconds. The chain starts when the view
 * attaches to a window. It is removed on detach, or on a touch-down when stopScrollWhenTouch is
 * set. Both constructors replace ViewPager's internal Scroller, by reflection, with one that
 * multiplies the duration of every scroll it starts by autoScrollDurationFactor.
 */
package com.dalmenia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that steps to the next page on a timer; page changes it makes are slowed by the
 * duration factor.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 1500;
	private boolean cycle = true;
	private boolean stopScrollWhenTouch = true;
	private double autoScrollDurationFactor = 1.0;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scrollTask = new Runnable() {
		@Override
		public void run() {
			scrollToNext();
			// Reposting from inside run keeps one self-renewing chain, and a new interval takes
			// effect from the next post.
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
		setScroller();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScroller();
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
		this.stopScrollWhenTouch = stopScrollWhenTouch;
	}

	public void setAutoScrollDurationFactor(double autoScrollDurationFactor) {
		this.autoScrollDurationFactor = autoScrollDurationFactor;
	}

	public void startAutoScroll() {
		// Removing first means repeated starts cannot run parallel chains that would step several
		// pages per interval.
		handler.removeCallbacks(scrollTask);
		handler.postDelayed(scrollTask, interval);
	}

	public void stopAutoScroll() {
		handler.removeCallbacks(scrollTask);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startAutoScroll();
	}

	@Override
	protected void onDetachedFromWindow() {
		// The task is removed before super so nothing stays queued on the Handler once the view
		// leaves the window.
		stopAutoScroll();
		super.onDetachedFromWindow();
	}

	/**
	 * Moves one page on; past the last page it goes back to the first only when cycling.
	 */
	public void scrollToNext() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() <= 1) return;
		int next = getCurrentItem() + 1;
		// With three pages and current item 2, next is 3. Cycling wraps it to 0; otherwise the
		// step does nothing while the timer keeps firing.
		if (next >= adapter.getCount()) {
			if (!cycle) return;
			next = 0;
		}
		setCurrentItem(next, true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (stopScrollWhenTouch && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Scrolling stays stopped until startAutoScroll runs again, which reattaching to a
			// window also does.
			stopAutoScroll();
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setScroller() {
		// If either field lookup fails, the exception is printed and the stock Scroller stays,
		// because the swap happens only after both lookups succeed.
		try {
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			field.set(this, new Scroller(getContext(), (Interpolator) interpolatorField.get(null)) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int duration) {
					// A 600 ms scroll with factor 2.0 takes 1200 ms; the product is truncated to
					// an int.
					super.startScroll(startX, startY, dx, dy, (int) (duration * autoScrollDurationFactor));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
