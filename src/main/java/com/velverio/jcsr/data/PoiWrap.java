/*
 * Plain mutable record of a named place and its coordinates, into which other classes write
 * distance and marker. It keeps identity equality, so maps keyed by PoiWrap find only the same
 * instance.
 */
package com.velverio.jcsr.data;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.PoiItem;

/**
 * A place on the map: a scenic spot, a facility or a search result.
 */
public class PoiWrap {
    public String name;
    public String description;
    public double lat;
    public double lng;
    /**
     * Metres from the last known location.
     */
    public double distance;
    /**
     * Height above the viewer used to place the spot in the AR view.
     */
    public double adjHeight;
    /**
     * The map marker drawn for this place; null until one is assigned.
     */
    public Marker marker;

    public PoiWrap(String name, double lat, double lng) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Takes the search result's title and point; description stays null.
     */
    public PoiWrap(PoiItem pi) {
        this(pi.getTitle(), pi.getLatLonPoint().getLatitude(), pi.getLatLonPoint().getLongitude());
    }
}
