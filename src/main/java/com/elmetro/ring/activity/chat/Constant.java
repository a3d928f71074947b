/*
 * String constants naming update actions for album, impress, guess and cute data.
 */
package com.elmetro.ring.activity.chat;

public class Constant {
    public static final String albumUpdateAction = "action_album_update_fromHX";
    public static final String impressUpdateAction = "action_impress_update_fromHX";
    public static final String guessUpdateAction = "action_guess_update_fromHX";
    public static final String cuteUpdateAction = "action_cute_update_fromHX";
}
