/*
 * Stand-in for AMap search's GeocodeResult (com.amap.api.services.geocoder): the answer to a
 * forward geocoding, which the app never asks for; it only names the type in its listener.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private GeocodeResult() {
    }
}
