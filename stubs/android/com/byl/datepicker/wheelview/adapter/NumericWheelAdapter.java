// Stand-in for the date picker module (com.byl.datepicker.wheelview.adapter.NumericWheelAdapter): the numbers
// min..max, formatted, each followed by the label. Real name for the one-letter call a(String) (release build):
// setLabel.
package com.byl.datepicker.wheelview.adapter;

import android.content.Context;

public class NumericWheelAdapter implements WheelViewAdapter {
    private final int minValue, maxValue;
    private final String format;
    private String label = "";

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    @Override
    public int getItemsCount() {
        return Math.max(0, maxValue - minValue + 1);
    }

    @Override
    public CharSequence getItemText(int index) {
        int value = minValue + index;
        return (format != null ? String.format(format, value) : Integer.toString(value)) + label;
    }
}
