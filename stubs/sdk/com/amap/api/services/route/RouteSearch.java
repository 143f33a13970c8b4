/*
 * Stand-in for AMap's search services SDK, which no registry serves.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Arrays;
import java.util.Collections;

/**
 * Without AMap's route server a walk route is the straight segment from start to target, with its
 * true length in metres, answered on the main thread.
 */
public class RouteSearch {
    public static final int WalkDefault = 0;

    private OnRouteSearchListener _listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        _listener = listener;
    }

    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint from = query._fromAndTo._from;
        LatLonPoint to = query._fromAndTo._to;
        float distance = AMapUtils.calculateLineDistance(new LatLng(from.getLatitude(), from.getLongitude()),
                new LatLng(to.getLatitude(), to.getLongitude()));
        WalkPath path = new WalkPath(Arrays.asList(from, to), distance);
        final WalkRouteResult result = new WalkRouteResult(Collections.singletonList(path), from, to);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _listener.onWalkRouteSearched(result, 0);
            }
        });
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint _from;
        private final LatLonPoint _to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            _from = from;
            _to = to;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo _fromAndTo;

        /**
         * The mode is dropped, so every walk query gives the same straight path; the real query
         * keeps it.
         */
        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            _fromAndTo = fromAndTo;
        }
    }
}
