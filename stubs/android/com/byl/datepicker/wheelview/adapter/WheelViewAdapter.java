// Stand-in for the date picker module (com.byl.datepicker.wheelview.adapter.WheelViewAdapter): the items of a wheel.
package com.byl.datepicker.wheelview.adapter;

public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
