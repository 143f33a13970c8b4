/*
 * Tracks which spots on a trail the user has reached. It loads a list of TraceItem entries from
 * the JSON string kept through AppPreference, or from the trace.xml asset when nothing is stored.
 * Each updateLocation call measures the distance from the given position to every item and marks
 * items within 20 metres as done, with the current time. It then reorders the list. When something
 * changed, and always on the first call, it saves the list back as JSON, calls the listener and
 * redraws. While the show flag is on, each done item appears on the map through IMap as a polygon
 * plus a foot ground overlay.
 */
package com.velverio.jcsr.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.GroundOverlay;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Polygon;
import com.velverio.jcsr.IMap;
import com.velverio.jcsr.R;
import com.velverio.map.utils.DomTool;
import com.velverio.map.utils.LogManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TraceData {
    private final IMap _iMap;
    private final Context _context;

    private static final String DATA_FILE = "trace.xml";

    /**
     * Element names in trace.xml: lat and lng here are child elements of each trace element, while
     * the point elements inside region carry lat and lng as attributes (see ATTR_LAT below).
     */
    private static final String ITEM_TRACE = "trace";
    private static final String ITEM_NAME = "name";
    private static final String ITEM_REGION = "region";
    private static final String ITEM_POINT = "point";
    private static final String ITEM_LAT = "lat";
    private static final String ITEM_LNG = "lng";

    private static final String ATTR_LAT = "lat";
    private static final String ATTR_LNG = "lng";
    private static final String ATTR_COLOR = "color";

    /**
     * Metres, compared with AMapUtils.calculateLineDistance; the test is <=, so an item exactly
     * 20.0 m away counts as reached.
     */
    private static final double threshold = 20; // 20米之内则为到达该sightSpot

    //----------------------  Json Defines ----------------------//
    private static final String KEY_NAME = "name";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_DONE = "done";
    /**
     * ms holds the reached time as epoch milliseconds from Date.getTime; items never reached store
     * 0, because they are built with new Date(0).
     */
    private static final String KEY_MS = "ms";
    private static final String KEY_COLOR = "color";
    private static final String KEY_REGION = "region";
    //----------------------  Json Defines ----------------------//

    private List<TraceItem> _traceItems = new ArrayList<>();

    /**
     * Makes the first _checkItems report a change, so the first location update always saves,
     * notifies and redraws even when no spot was reached.
     */
    private boolean _firstCheck = true;
    private boolean _loadSuc = false;
    /**
     * Remembers the last show request so updateLocation and cleanTraceData can redraw without
     * asking the caller again.
     */
    private boolean _showOnMap = false;

    private AssetManager _asset;
    private OnUpdateListener _updateListener = null;

    /**
     * Orders by reached time, earliest first; it is only applied to done items, so the Date(0) of
     * unreached items never takes part.
     */
    private Comparator<TraceItem> _timeComparator = new Comparator<TraceItem>() {
        @Override
        public int compare(TraceItem t1, TraceItem t2) {
            int ret;
            // 升序排列
            // 由最小开始, 先完成的在前积压的在后
            if (t1.time.before(t2.time)) {
                ret = -1;
            } else if (t1.time.after(t2.time)) {
                ret = 1;
            } else {
                ret = 0;
            }

            return ret;
        }
    };

    /**
     * Orders by the distance stored by the last _checkItems pass, nearest first.
     */
    private Comparator<TraceItem> _distanceComparator = new Comparator<TraceItem>() {
        @Override
        public int compare(TraceItem t1, TraceItem t2) {
            // 距离升序排列
            // 由最近开始, 最近先导航
            int ret = 0;

            if (t1.distance < t2.distance) {
                ret = -1;
            } else if (t1.distance == t2.distance) {
                ret = 0;
            } else if (t1.distance > t2.distance) {
                ret = 1;
            }

            return ret;
        }
    };

    public TraceData(Context context, IMap iMap) {
        _context = context;
        _iMap = iMap;
        _asset = context.getAssets();

        // Persisted data takes precedence over trace.xml. On a JSONException the items parsed
        // before the failure stay in the list, trace.xml is not read, and isLoadSuc stays false.
        String traceData = AppPreference.getTraceData(_context);
        if (traceData != null) {
            try {
                _loadPersistedData(traceData);
                _loadSuc = true;
            } catch (JSONException ignored) {}
        } else {
            _loadInitData();
        }

        // Runs after loading so done items restored from JSON are drawn at once; showTraceRegion
        // also sets _showOnMap.
        if (AppPreference.isShowTrace(_context)) {
            showTraceRegion(true);
        }
    }

    /**
     * True after the stored JSON parses or trace.xml is read; false after a failed parse of
     * either.
     */
    public boolean isLoadSuc() {
        return _loadSuc;
    }

    /**
     * Resets every spot to not done by reloading trace.xml, then overwrites the persisted JSON
     * with that fresh state. What was drawn for the done spots is taken off the map first.
     */
    public void cleanTraceData() {
        // Saved because showTraceRegion(false) resets _showOnMap; restoring it draws nothing yet,
        // since freshly loaded items are all pending.
        boolean show = _showOnMap;
        showTraceRegion(false);
        // Needed because _loadTraces appends to the list instead of replacing it.
        _traceItems.clear();
        _loadInitData();
        showTraceRegion(show);

        try {
            // Runs even if trace.xml failed to load, in which case the list is empty and "[]" is
            // stored.
            _persistent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When show is true, adds overlays only for done items without a polygon, so repeated calls
     * never draw twice. When false, removes them. polygon and foot are always set and cleared
     * together, so the null check on polygon also covers foot.
     */
    public void showTraceRegion(boolean show) {
        _showOnMap = show;

        for (TraceItem ti : _traceItems) {
            if (show) {
                if (ti.done && ti.polygon == null) {
                    ti.polygon = _iMap.mapAddPolygon(
                            ti.region,
                            ti.color,
                            Color.BLACK,
                            1
                    );

                    ti.foot = _iMap.mapAddGroundOverlay(R.drawable.img_foot, ti.lat, ti.lng);
                }
            } else {
                if (ti.polygon != null) {
                    ti.polygon.remove();
                    ti.polygon = null;
                    ti.foot.remove();
                    ti.foot = null;
                }
            }
        }
    }

    /**
     * Receives the reordered list after each change that updateLocation detects.
     */
    public interface OnUpdateListener {
        void update(List<TraceItem> items);
    }

    public void setUpdateListener(OnUpdateListener listener) {
        _updateListener = listener;
    }

    /**
     * Does nothing unless _checkItems reports a new arrival or the first check. A JSONException
     * while saving is dropped, and the listener and redraw still run.
     */
    public void updateLocation(LatLng loc) {
        boolean ret = _checkItems(loc);

        if (ret) {
            try {
                _persistent();
            } catch (JSONException ignored) {}
            if (_updateListener != null) {
                _updateListener.update(_traceItems);
            }
            // Only newly done items get overlays here, since items drawn earlier keep their
            // polygon.
            if (_showOnMap) {
                showTraceRegion(true);
            }
        }
    }

    public List<TraceItem> getItemList() {
        return _traceItems;
    }

    /**
     * Serialises every item in current order and stores the string, which the constructor reads
     * back on the next start.
     */
    public void _persistent() throws JSONException {
        String data = _persistentList();
        AppPreference.setTraceData(_context, data);
    }

    /**
     * Updates every item's distance and reorders the list: done items first, by time reached, then
     * pending ones, nearest first. _traceItems is replaced by a new list, so a list taken earlier
     * from getItemList or the listener keeps its items in the old order.
     */
    private boolean _checkItems(LatLng loc) {
        // The result starts as the first-check flag, and any new arrival below also sets it.
        boolean ret = _firstCheck;
        _firstCheck = false;

        List<TraceItem> tmpDone = new ArrayList<>();

        // Check Done Items.
        for (TraceItem ti : _traceItems) {
            LatLng targetLoc = new LatLng(ti.lat, ti.lng);
            // Recomputed for done items too, so their distance stays current for the listener.
            ti.distance = AMapUtils.calculateLineDistance(targetLoc, loc);
            // Example: a pending item 18.5 m away becomes done, stamped with now, and the method
            // returns true; one 25 m away stays pending.
            if (!ti.done && ti.distance <= threshold) {
                // Set Done.
                ti.done = true;
                ti.time = new Date();
                ret = true;
            }

            if (ti.done) {
                tmpDone.add(ti);
            }
        }

        // Removal below matches by identity, since TraceItem does not override equals; each done
        // object is taken out once.
        _traceItems = new ArrayList<>(_traceItems);
        for (TraceItem ti : tmpDone) {
            _traceItems.remove(ti);
        }

        Collections.sort(tmpDone, _timeComparator);
        Collections.sort(_traceItems, _distanceComparator);

        // Example: A done at 10:00, B done at 09:00, C pending at 50 m, D pending at 30 m gives B,
        // A, D, C.
        tmpDone.addAll(_traceItems);
        _traceItems = tmpDone;

        return ret;
    }

    /**
     * Appends one item per JSON object. Every key is required, so a missing one throws midway and
     * leaves the items already added in the list.
     */
    private void _loadPersistedData(String data) throws JSONException {
        JSONArray array = new JSONArray(data);
        int len = array.length();
        String name;
        double lat;
        double lng;
        boolean done;
        long ms;
        int color;

        for (int i=0; i<len; ++i) {
            JSONObject jo = array.getJSONObject(i);
            name = jo.getString(KEY_NAME);
            lat = jo.getDouble(KEY_LAT);
            lng = jo.getDouble(KEY_LNG);
            done = jo.getBoolean(KEY_DONE);
            ms = jo.getLong(KEY_MS);
            color = jo.getInt(KEY_COLOR);

            JSONArray ja = jo.getJSONArray(KEY_REGION);
            int length = ja.length();
            double[] region = new double[ja.length()];
            for (int j=0; j<length; ++j) {
                region[j] = ja.getDouble(j);
            }

            // The stored ms becomes the item's Date, so done items keep their reached time across
            // restarts.
            TraceItem ti = new TraceItem(name, lat, lng, done, ms, color);
            ti.region = region;
            _traceItems.add(ti);
        }
    }

    /**
     * The array follows the list's last sorted order, so the reloaded list starts in that order.
     */
    private String _persistentList() throws JSONException {
        JSONArray array = new JSONArray();
        for (TraceItem ti : _traceItems) {
            JSONObject jo = _persistentItem(ti);
            array.put(jo);
        }

        return array.toString();
    }

    private JSONObject _persistentItem(TraceItem ti) throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put(KEY_NAME, ti.name);
        jo.put(KEY_LAT, ti.lat);
        jo.put(KEY_LNG, ti.lng);
        jo.put(KEY_DONE, ti.done);
        // Writes 0 for never-reached items, matching the Date(0) they were built with.
        jo.put(KEY_MS, ti.time.getTime());
        jo.put(KEY_COLOR, ti.color);

        JSONArray ja = new JSONArray();
        for (double d : ti.region) {
            ja.put(d);
        }
        jo.put(KEY_REGION, ja);

        return jo;
    }

    /**
     * Parses the asset with DOM and appends one item per trace element. Any exception, such as a
     * missing asset, bad XML or a failing item, is printed and leaves _loadSuc false, but items
     * added before it stay.
     */
    private void _readDataFile(String configFile) {
        InputStream isConfig = null;

        try {
            isConfig = _asset.open(configFile);

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(isConfig);

            NodeList traces = DomTool.getNodeList(doc.getDocumentElement(), ITEM_TRACE);
            _loadTraces(traces);

            _loadSuc = true;

            // Skips the false assignment below, though the finally block still runs, and a failed
            // close there resets _loadSuc to false after a good parse.
            return;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (isConfig != null) {
                try {
                    isConfig.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    _loadSuc = false;
                }
            }
        }

        // Reached only after an exception in the try block.
        _loadSuc = false;
    }

    private void _loadTraces(NodeList traces) {
        int length = traces.getLength();

        for (int i=0; i<length; ++i) {
            Element traceNode = (Element) traces.item(i);
            TraceItem ti = _makeTraceItem(traceNode);
            // Logs each parsed item before it is added.
            LogManager.amLog(_dumpTraceItem(ti));
            _traceItems.add(ti);
        }
    }

    private TraceItem _makeTraceItem(Element traceNode) {
        String name;
        double lat;
        double lng;

        // Basic Properties.
        name = DomTool.getFirstElementValue(traceNode, ITEM_NAME);
        // A missing lat or lng element gives 0.0.
        lat = DomTool.getFirstElementDouble(traceNode, ITEM_LAT, 0.0);
        lng = DomTool.getFirstElementDouble(traceNode, ITEM_LNG, 0.0);

        // Region.
        Element region = DomTool.getFirstElement(traceNode, ITEM_REGION);
        // The long from getAttributeHex is narrowed to int, keeping its low 32 bits, so a value
        // above 0x7FFFFFFF becomes a negative int.
        int color = (int) DomTool.getAttributeHex(region, ATTR_COLOR, 0L);
        NodeList points = DomTool.getNodeList(region, ITEM_POINT);

        int offset = 0;
        int length = points.getLength();
        // Flat layout lat0, lng0, lat1, lng1 and so on; three points give six doubles. The same
        // layout is persisted and passed to mapAddPolygon.
        double[] pts = new double[length * 2];
        for (int i=0; i<length; ++i) {
            Element point = (Element) points.item(i);
            double ptLat = DomTool.getAttributeDouble(point, ATTR_LAT, 0);
            double ptLng = DomTool.getAttributeDouble(point, ATTR_LNG, 0);
            pts[offset++] = ptLat;
            pts[offset++] = ptLng;
        }

        // Items from XML start pending, with time Date(0).
        TraceItem ti = new TraceItem(name, lat, lng, false, 0, color);
        ti.region = pts;

        return ti;
    }

    private void _loadInitData() {
        _readDataFile(DATA_FILE);
    }

    private String _dumpTraceItem(TraceItem ti) {
        StringBuilder sb = new StringBuilder();
        sb.append("TraceItem:" + ti.name);
        sb.append("\tlat:" + ti.lat);
        sb.append("\tlng:" + ti.lng);

        sb.append("\tregion:\n");
        sb.append("\t\t[\n\t\t\t");
        for (double d : ti.region) {
            // %f prints each coordinate with six decimals.
            sb.append(String.format("%f ", d));
        }
        sb.append("\n\t\t]");

        return sb.toString();
    }

    /**
     * One spot. Name, centre and colour are fixed at construction, while done, time, distance and
     * the map overlays change as locations arrive.
     */
    public static class TraceItem {
        TraceItem(String name, double lat, double lng, boolean done, long ms, int color) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
            this.color = color;

            this.done = done;
            this.time = new Date(ms);
        }

        public PoiWrap pw;
        final public String name;
        final public double lat;
        final public double lng;
        /**
         * Metres from the last position given to updateLocation; it stays 0 until the first check.
         */
        public double distance;

        public double[] region; // coordinates
        /**
         * polygon and foot are non-null only while the item is drawn on the map.
         */
        public Polygon polygon;
        public GroundOverlay foot;

        final public int color;

        public boolean done;
        public Date time;
    }
}
