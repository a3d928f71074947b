package com.elmetro.ring.view.listener;

/**
 * 滚轮选择的日期改变，date 为 yyyy-MM-dd
 */
public interface OnWheelDateListener {
    void onDateChanged(int year, int month, int day, String date);
}
