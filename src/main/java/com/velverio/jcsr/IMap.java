/*
 * Declares what the map screen must offer to its panels and data: toggling layers, showing
 * details, searching by category or keyword, routing, navigation and AR toward a PoiWrap, and
 * moving the camera. The add methods return the map library's objects so callers can keep hold of
 * what they added.
 */
package com.velverio.jcsr;

import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.Polygon;
import com.velverio.jcsr.data.PoiWrap;

import java.util.List;

/**
 * What the map screen's panels and data ask of the map.
 */
public interface IMap {
	void mapInvalidate();

	void mapMyLocation(boolean show);

	void mapProxi(boolean show);

	void mapScenicDetail(PoiWrap pw);

	void mapProxiDetail(PoiWrap pw);

	void mapGoBack();

	void mapExit();

	void mapGoPoiDisplay();

	void mapNaviTo(PoiWrap pw);

	void mapARTo(PoiWrap pw);

	void mapGoTreasure();

	void mapCateSearch(String ctg);

	void mapKeywordSearch(String keyword);

	void mapCenterTo(double lat, double lng);

	Polygon mapAddPolygon(double[] geoData, int fillColor, int strokeColor, int strokeWidth);

	GroundOverlay mapAddGroundOverlay(int resId, double... geoData);

	void mapRouteTo(PoiWrap pw, boolean anim);

	Marker mapAddMarker(MarkerOptions mo);

	void mapDisplayPoi(List<PoiWrap> poiList);

	void animateCamera(CameraUpdate update);
}
