/*
 * Stand-in for AMap search's RegeocodeAddress (com.amap.api.services.geocoder): what a reverse
 * geocoding found at a point.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * Holds what GeocodeSearch builds from a reverse geocoding and returns it unchanged.
 */
public class RegeocodeAddress {
    private final String formatAddress;
    private final String city;
    private final String district;
    private final List<PoiItem> pois;

    RegeocodeAddress(String formatAddress, String city, String district, List<PoiItem> pois) {
        this.formatAddress = formatAddress;
        this.city = city;
        this.district = district;
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
