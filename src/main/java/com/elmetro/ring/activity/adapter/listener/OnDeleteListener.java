/*
 * Callback that receives the position of an item to delete.
 */
package com.elmetro.ring.activity.adapter.listener;

public interface OnDeleteListener {
    void onDelete(int pos);
}
