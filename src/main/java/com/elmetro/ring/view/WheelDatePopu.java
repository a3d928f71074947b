/*
 * A popup with year, month and day wheels over a dimming mask; the complete button reports the
 * chosen date as numbers and as a yyyy-MM-dd string. setDate stores the selected date and rebuilds
 * all three wheels through initWheels. Scrolling the year or month wheel rebuilds the day wheel so
 * its length matches that month. The mask view is added to the Activity content on each show and
 * removed on each dismiss. Year limits are read only when initWheels runs, so they take effect on
 * the next setDate call.
 */
package com.elmetro.ring.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.byl.datepicker.wheelview.OnWheelScrollListener;
import com.byl.datepicker.wheelview.WheelView;
import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter;
import com.elmetro.ring.R;
import com.elmetro.ring.util.AppUtil;
import com.elmetro.ring.view.listener.OnWheelDateListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class WheelDatePopu extends PopupWindow {
    private Context context;
    private View maskView;
    private Animation fadeAnimation;

    private View contentView;
    private TextView titleView, completeView;
    private WheelView yearWheel, monthWheel, dayWheel;
    /**
     * Lowest year on the wheel; a year-wheel index plus minYear gives the year.
     */
    private int minYear = 1950;
    /**
     * 0 means the current calendar year is the top of the range.
     */
    private int maxYear = 0;
    /**
     * Months are 1-based once setDate has run, and the constructor always runs it, so the 0
     * default never reaches initWheels.
     */
    private int selectedYear = 1996, selectedMonth = 0, selectedDay = 1;
    private OnWheelDateListener dateListener;

    public WheelDatePopu(Context context) {
        this(context, "选择日期");
    }

    public WheelDatePopu(Context context, String title) {
        super(context);
        this.context = context;

        maskView = new View(context);
        maskView.setBackgroundColor(context.getResources().getColor(R.color.alpha_black));
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.gradually);
        maskView.setAnimation(fadeAnimation);

        contentView = LayoutInflater.from(context).inflate(R.layout.choose_date_wheel, null);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.DialogAnimation);
        setBackgroundDrawable(new ColorDrawable(0x00000000));

        titleView = (TextView) contentView.findViewById(R.id.tv_title);
        completeView = (TextView) contentView.findViewById(R.id.tv_complete);

        titleView.setText(title);

        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, the tap does nothing and the popup stays open.
                if (dateListener != null) {
                    int year = yearWheel.getCurrentItem() + minYear;
                    int month = monthWheel.getCurrentItem() + 1;
                    int day = dayWheel.getCurrentItem() + 1;
                    // Indexes turn into values: year item 74 with minYear 1950 is 2024, month item
                    // 2 is 3 and day item 4 is 5, giving "2024-03-05".
                    String date = year + "-" + (month < 10 ? "0" + month : month) + "-" + (day < 10 ? "0" + day : day);
                    dateListener.onDateChanged(year, month, day, date);
                    dismiss();
                }
            }
        });

        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the content view is consumed; an ACTION_UP with y above the
                // view's top offset closes the popup.
                int top = v.getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP && y < top) {
                    dismiss();
                }
                return true;
            }
        });

        // The wheels start on today's date.
        setDate(new Date());
    }

    @Override
    public void dismiss() {
        hideMask();
        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        showMask();
        super.showAtLocation(parent, gravity, x, y);
    }

    public void showAtBottom(View _parent) {
        // Lifts the popup above the navigation bar by using its height as the y offset.
        showAtLocation(_parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppUtil.INSTANCE.getNavigationBarHeight());
    }

    public void showMask() {
        // The mask is attached only when it has no parent, so repeated shows never add it twice;
        // the context must be an Activity.
        if (maskView.getParent() == null) {
            ((Activity) context).addContentView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        maskView.setVisibility(View.VISIBLE);
        maskView.startAnimation(fadeAnimation);
    }

    public void hideMask() {
        maskView.setVisibility(View.GONE);
        // Removing the mask on dismiss lets showMask add it again on the next show.
        if (maskView.getParent() != null) {
            ((ViewGroup) maskView.getParent()).removeView(maskView);
        }
    }

    public void setDateListener(OnWheelDateListener listener) {
        this.dateListener = listener;
    }

    public void setDate(String date) {
        try {
            // Null or empty text means today. A string not in yyyy-MM-dd form is printed as an
            // error and leaves the wheels as they were.
            if (TextUtils.isEmpty(date)) {
                setDate(new Date());
            } else {
                setDate(new SimpleDateFormat("yyyy-MM-dd").parse(date));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        selectedYear = c.get(Calendar.YEAR);
        // Calendar months are 0-based, so 1 is added; initWheels and updateDays work with 1-based
        // months.
        selectedMonth = c.get(Calendar.MONTH) + 1;
        selectedDay = c.get(Calendar.DAY_OF_MONTH);
        this.initWheels();
    }

    /**
     * A field initializer, so it is assigned before the constructor body runs and initWheels in
     * the constructor can attach it.
     */
    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {

        @Override
        public void onScrollingStarted(WheelView wheel) {

        }

        @Override
        public void onScrollingFinished(WheelView wheel) {
            // Only the year and month wheels carry this listener; after either stops, the day
            // wheel is rebuilt for that month, e.g. 29 days for February 2024.
            int year = yearWheel.getCurrentItem() + minYear;
            int month = monthWheel.getCurrentItem() + 1;
            updateDays(year, month);
        }
    };

    private void initWheels() {
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);

        yearWheel = (WheelView) contentView.findViewById(R.id.year);
        // The range runs from minYear to maxYear, or to the current year when maxYear is 0; with
        // minYear 1950, setCurrentItem(selectedYear - minYear) puts 2024 at item 74.
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(context, minYear, maxYear > 0 ? maxYear : curYear);
        yearAdapter.setLabel("年");
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setCyclic(true);
        yearWheel.addScrollingListener(scrollListener);
        yearWheel.setCurrentItem(selectedYear - minYear);

        monthWheel = (WheelView) contentView.findViewById(R.id.month);
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(context, 1, 12, "%02d");
        monthAdapter.setLabel("月");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCyclic(true);
        monthWheel.addScrollingListener(scrollListener);
        monthWheel.setCurrentItem(selectedMonth - 1);

        dayWheel = (WheelView) contentView.findViewById(R.id.day);
        // The day wheel is filled through updateDays first, so its length matches the selected
        // month before its item is set.
        updateDays(selectedYear, selectedMonth);
        dayWheel.setCyclic(true);
        dayWheel.setCurrentItem(selectedDay - 1);
    }

    private void updateDays(int year, int month) {
        // Each call installs a new adapter, so the day count always follows the given year and
        // month.
        NumericWheelAdapter dayAdapter = new NumericWheelAdapter(context, 1, daysInMonth(year, month), "%02d");
        dayAdapter.setLabel("日");
        dayWheel.setViewAdapter(dayAdapter);
    }

    private int daysInMonth(int year, int month) {
        int leap = 0;
        // A year divisible by 4 counts as leap: 2024 gives February 29 days, 2023 gives 28.
        switch (year % 4) {
            case 0:
                leap = 1;
                break;
        }

        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                return 28 + leap;
            // Any month outside 1..12 yields 30.
            default:
                return 30;
        }
    }

    private static String twoDigits(int n) {
        return n >= 10 ? String.valueOf(n) : ("0" + String.valueOf(n));
    }

    public void setMaxYear(int maxYear) {
        this.maxYear = maxYear;
    }

    /**
     * Takes effect on the next setDate, which rebuilds the wheels.
     */
    public void setYearRange(int minYear, int maxYear) {
        this.minYear = minYear;
        this.maxYear = maxYear;
    }
}
