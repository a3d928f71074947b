package com.elmetro.ring.okhttp;

/**
 * Callback for requests whose answer carries more than one value besides the data: the guess
 * lists pass the list with its total, accuracy and is_add strings, in that order.
 */
public abstract class CallbackMoreMsgListener {

    public abstract void onMoreMessage(Object data, String... msg);

    public abstract void onMessage(String msg);
}
