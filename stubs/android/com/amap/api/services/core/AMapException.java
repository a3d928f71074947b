/*
 * Stand-in for AMap search's AMapException (com.amap.api.services.core): only the result code of a
 * successful search, which GeocodeSearch's stand-in answers.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {

    public static final int CODE_AMAP_SUCCESS = 1000;
}
