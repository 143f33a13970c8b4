/*
 * Keeps one shared list of scenic spots, loaded from an asset on first use, and answers location
 * updates and detail-image requests for them. updateLocation writes each spot's distance into its
 * PoiWrap and reports the nearest spot in reach to the one registered listener. getDetail decodes
 * a spot's image lazily and caches it until cleanDrawable drops it. Images are keyed by the
 * PoiWrap instance, so only spots taken from getPoiWraps find theirs.
 */
package com.velverio.jcsr.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scenic spots of the area, read once from the asset scenic.json, with their detail images.
 */
public class ScenicData {
    private static final String DATA_FILE = "scenic.json";
    /**
     * A spot closer than this, in metres, counts as approached.
     */
    private static final double PROXIMITY = 50;

    private static ScenicData _instance;

    private final Context _context;
    private final List<PoiWrap> _poiWraps = new ArrayList<>();
    private final Map<PoiWrap, String> _images = new HashMap<>();
    private final Map<PoiWrap, BitmapDrawable> _details = new HashMap<>();
    private OnProximityListener _proximityListener;

    public interface OnProximityListener {
        void onApproachSomething(PoiWrap poi);

        void onApproachNothing();
    }

    public static synchronized ScenicData getInstance(Context context) {
        if (_instance == null) {
            // The application context is kept, so the shared instance does not hold an Activity
            // alive.
            _instance = new ScenicData(context.getApplicationContext());
        }
        return _instance;
    }

    private ScenicData(Context context) {
        _context = context;
        try {
            InputStream is = context.getAssets().open(DATA_FILE);
            // The \A delimiter makes the whole stream one token, so next reads the entire file.
            JSONArray array = new JSONArray(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
            is.close();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                // name, lat and lng are required: a missing one throws and stops the load, keeping
                // only the spots read before it.
                PoiWrap pw = new PoiWrap(jo.getString("name"), jo.getDouble("lat"), jo.getDouble("lng"));
                pw.description = jo.optString("description");
                _poiWraps.add(pw);
                // optString stores an empty name when "image" is absent.
                _images.put(pw, jo.optString("image"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<PoiWrap> getPoiWraps() {
        return _poiWraps;
    }

    public void setOnProximityListener(OnProximityListener listener) {
        _proximityListener = listener;
    }

    /**
     * Sets each spot's distance from loc and tells the listener the nearest spot within reach, or
     * that there is none.
     */
    public void updateLocation(LatLng loc) {
        PoiWrap nearest = null;
        for (PoiWrap pw : _poiWraps) {
            pw.distance = AMapUtils.calculateLineDistance(loc, new LatLng(pw.lat, pw.lng));
            // Example: spots at 30 m and 45 m give the 30 m one, and spots only beyond 50 m give
            // onApproachNothing. The strict < keeps the earlier spot on a tie.
            if (pw.distance <= PROXIMITY && (nearest == null || pw.distance < nearest.distance)) {
                nearest = pw;
            }
        }
        // The listener is told on every update, even when the nearest spot has not changed.
        if (_proximityListener != null) {
            if (nearest != null) {
                _proximityListener.onApproachSomething(nearest);
            } else {
                _proximityListener.onApproachNothing();
            }
        }
    }

    /**
     * The spot's detail image, decoded once and kept until cleanDrawable releases it.
     */
    public BitmapDrawable getDetail(PoiWrap pw) {
        BitmapDrawable drawable = _details.get(pw);
        String image = _images.get(pw);
        // A failed open or decode caches nothing, so the next call tries again.
        if (drawable == null && image != null) {
            try {
                InputStream is = _context.getAssets().open(image);
                drawable = new BitmapDrawable(_context.getResources(), BitmapFactory.decodeStream(is));
                is.close();
                _details.put(pw, drawable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    public void cleanDrawable(BitmapDrawable drawable) {
        // Removes every entry that maps to this drawable, so the next getDetail for that spot
        // decodes it anew.
        _details.values().remove(drawable);
    }
}
