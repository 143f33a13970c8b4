/*
 * Stand-in for AMap's navigation SDK, which no registry serves. The navigation engine is not
 * rebuilt: a walk route is the straight segment between its ends, and starting a navigation
 * announces it to the listeners.
 */
package com.amap.api.navi;

import android.content.Context;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    public static final int GPSNaviMode = 1;
    public static final int EmulatorNaviMode = 2;

    private static AMapNavi _instance;
    private final List<AMapNaviListener> _listeners = new ArrayList<>();
    private AMapNaviPath _naviPath;

    public static synchronized AMapNavi getInstance(Context context) {
        if (_instance == null) {
            _instance = new AMapNavi();
        }
        return _instance;
    }

    /**
     * Sets the path at once and always returns true without calling any listener, whereas the real
     * SDK computes the route and reports the outcome through listener callbacks.
     */
    public boolean calculateWalkRoute(NaviLatLng from, NaviLatLng to) {
        float length = AMapUtils.calculateLineDistance(new LatLng(from.getLatitude(), from.getLongitude()),
                new LatLng(to.getLatitude(), to.getLongitude()));
        _naviPath = new AMapNaviPath(Math.round(length));
        return true;
    }

    public AMapNaviPath getNaviPath() {
        return _naviPath;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public boolean startNavi(int mode) {
        if (_naviPath == null) {
            return false;
        }
        String text = (mode == EmulatorNaviMode ? "开始模拟导航" : "开始导航") + ",全程" + _naviPath.getAllLength() + "米";
        for (AMapNaviListener listener : _listeners) {
            listener.onGetNavigationText(1, text);
        }
        return true;
    }
}
