/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class PoiResult {
    private final List<PoiItem> _pois;

    public PoiResult(List<PoiItem> pois) {
        _pois = pois;
    }

    public List<PoiItem> getPois() {
        return _pois;
    }
}
