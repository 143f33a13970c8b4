/*
 * Tests the map library's core pieces under Robolectric, building inputs with the helpers at the
 * end. PathGrid gets a small graph for breadth- and depth-first search. QuadNode gets small
 * squares to show splitting, searching and deleting. Polygon is hit-tested and drawn with a Paint
 * shadow that gives text real height. Attributes loads typed fields from JSON and from a cursor,
 * and JCSessionRequest objects are serialised and read back as JSON.
 */
package com.velverio.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.database.MatrixCursor;

import com.velverio.map.core.Graphic;
import com.velverio.map.core.attribute.Attributes;
import com.velverio.map.core.attribute.Fields;
import com.velverio.map.core.symbol.FillSymbol;
import com.velverio.map.geometry.Envelop;
import com.velverio.map.geometry.Polygon;
import com.velverio.map.geometry.graph.PathGrid;
import com.velverio.map.geometry.quadtree.QuadNode;
import com.velverio.map.socket.JCParameters;
import com.velverio.map.socket.JCSessionRequest;
import com.velverio.map.socket.JCSessionResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

@RunWith(RobolectricTestRunner.class)
public class MapLibraryTest {

    @Test
    public void pathGridFindsShortestAndSomePathsAndNoneBetweenUnconnectedNodes() {
        // A 3 by 3 grid; each node is placed at the coordinate pair given after its name.
        PathGrid<String> grid = new PathGrid<>(3, 3);
        String[][] nodes = { { "A", "0", "0" }, { "B", "1", "0" }, { "C", "2", "0" }, { "D", "2", "1" },
                { "E", "2", "2" }, { "F", "1", "1" }, { "G", "0", "2" } };
        for (String[] n : nodes) {
            grid.addNode(Integer.parseInt(n[1]), Integer.parseInt(n[2]), n[0]);
        }
        // addNodeEnd is called once every node is placed and before any connect.
        grid.addNodeEnd();
        // The edges make two routes from (0,0) to (2,2): A–B–C–D–E with four hops and A–F–E with
        // two; G at (0,2) has no edge.
        int[][] edges = { { 0, 0, 1, 0 }, { 1, 0, 2, 0 }, { 2, 0, 2, 1 }, { 2, 1, 2, 2 }, { 0, 0, 1, 1 }, { 1, 1, 2, 2 } };
        for (int[] e : edges) {
            grid.connect(e[0], e[1], e[2], e[3]);
        }
        // The query runs opposite to how the F–E edge was added, so links work both ways.
        assertTrue(grid.isConnect(2, 2, 1, 1));

        // Breadth-first returns the two-hop route, listed from the target back to the start.
        assertEquals(Arrays.asList("E", "F", "A"), path(grid.searchPathBF(grid.getKey(0, 0), grid.getKey(2, 2))));
        // Depth-first may return either route, so only its ends are checked.
        List<String> some = path(grid.searchPathDF(grid.getKey(0, 0), grid.getKey(2, 2)));
        assertEquals("E", some.get(0));
        assertEquals("A", some.get(some.size() - 1));
        // G has no edge, so neither search finds a path to it.
        PathGrid.SearchResult<String> none = grid.searchPathBF(grid.getKey(0, 0), grid.getKey(0, 2));
        assertFalse(none.hasPath());
        assertFalse(grid.searchPathDF(grid.getKey(0, 0), grid.getKey(0, 2)).hasPath());
    }

    @Test
    public void quadNodeSplitsAfterEightKeepsStraddlersSearchesAndDeletes() {
        // The root covers 0..100 on both axes. The eight 4-unit squares span y 5..9, starting at x
        // 0, 5, ..., 35, so all lie in the top-left quadrant.
        QuadNode root = new QuadNode(0, 0, 100, 100);
        Envelop farCorner = new Envelop(90, 90, 95, 95);
        List<Graphic> inTopLeft = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            inTopLeft.add(square(5 * i, 5, 4));
            root.insert(inTopLeft.get(i));
        }
        // Before the ninth insert, all eight are returned for the far-corner box, up to maxCount
        // 8.
        assertEquals(8, search(root, farCorner, 8).size());
        // The straddler spans x 45..55, across the vertical midline at 50, so no quadrant holds it
        // whole.
        Graphic straddler = square(45, 60, 10);
        root.insert(straddler);
        // Split: the top-left graphics went down to their quadrant, the one across the midline
        // stays at the root, and the far corner's search still reaches them all.
        List<Graphic> all = search(root, farCorner, 9);
        // The root's own graphic comes first, ahead of those held in child quadrants.
        assertEquals(straddler, all.get(0));
        assertEquals(9, all.size());

        // maxCount 2 caps the result even though eight graphics lie in the top-left quadrant.
        assertEquals(2, search(root, new Envelop(0, 0, 50, 50), 2).size());
        // Point (6, 6) lies only inside square 1 (x 5..9, y 5..9), so deleting that square leaves
        // the point uncovered, while (1, 6) stays inside square 0.
        assertTrue(root.fastContainsCheck(6, 6));
        root.delete(inTopLeft.get(1));
        assertFalse(root.fastContainsCheck(6, 6));
        assertTrue(root.fastContainsCheck(1, 6));
    }

    /** Glyph bounds as high as the text size, as real fonts scale; the default graphics measure none. */
    @Implements(Paint.class)
    public static class ScalingTextBounds extends ShadowPaint {
        /**
         * Robolectric injects the real Paint so the shadow can read its text size.
         */
        @RealObject
        private Paint paint;

        /**
         * Bounds run from -size to 0 vertically and size per character horizontally; size 20 on
         * two characters gives (0, -20, 40, 0).
         */
        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            float size = paint.getTextSize();
            bounds.set(0, Math.round(-size), Math.round(size * (end - start)), 0);
        }
    }

    @Test
    @Config(shadows = ScalingTextBounds.class)
    public void polygonContainsItsInsideAndItsAnnotationFillsSeventyPercent() {
        Polygon polygon = rectangle(0, 0, 200, 50);
        assertTrue(polygon.contains(100, 25));
        // The rectangle is 200 by 50, so (250, 25) lies to its right.
        assertFalse(polygon.contains(250, 25));

        polygon.setSymbol(new FillSymbol(0xFF2E7D32, null));
        polygon.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)), "", new Paint());
        final Paint[] used = new Paint[1];
        // This canvas records the Paint handed to drawText instead of drawing.
        polygon.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                used[0] = paint;
            }
        }, "观海", new Paint());
        // The label's text size must come to 70% of the 50-unit height, 35, within half a unit.
        assertEquals(0.7 * 50, used[0].getTextSize(), 0.5);
    }

    @Test
    public void attributesLoadDeclaredFieldsAndRefuseOthers() throws Exception {
        Fields fields = new Fields();
        fields.addField("name", Fields.TYPE.TEXT);
        fields.addField("id", Fields.TYPE.INTEGER);
        fields.addField("code", Fields.TYPE.LONG);
        fields.addField("area", Fields.TYPE.DOUBLE);

        Attributes fromJson = new Attributes(fields);
        // id arrives as the string "7" yet reads back as the integer 7, so values take their
        // declared type; x is not declared.
        fromJson.loadData(new JSONObject("{\"name\":\"观海亭\",\"id\":\"7\",\"code\":12345678901,\"area\":1.5,\"x\":1}"));
        assertEquals(7, fromJson.getValue("id"));
        assertEquals(12345678901L, fromJson.getValue("code"));
        assertEquals(1.5, fromJson.getValue("area"));
        // Reading or adding an undeclared field throws JSONException.
        try {
            fromJson.getValue("x");
            fail();
        } catch (JSONException expected) {
        }
        try {
            fromJson.addValue("x", 1);
            fail();
        } catch (JSONException expected) {
        }

        MatrixCursor cursor = new MatrixCursor(new String[] { "name", "id", "code", "area" });
        cursor.addRow(new Object[] { "椰林", 3, 9L, 2.5 });
        cursor.moveToFirst();
        // The template substitutes $name and $id, so the name 椰林 and the id 3 give 椰林3.
        Attributes fromCursor = new Attributes(fields, "$name $id");
        fromCursor.loadData(cursor);
        assertEquals("椰林3", fromCursor.getAnnotation());
        assertEquals(2.5, fromCursor.getValue("area"));
        // getCV returns the values as ContentValues, with code kept as a long.
        assertEquals(9L, fromCursor.getCV().getAsLong("code").longValue());
    }

    @Test
    public void sessionRequestsBecomeTheirJson() throws Exception {
        // The last location result supplies the map mask and coordinate that the request repeats.
        JCSessionResult.JCSessionResultLocation last = new JCSessionResult.JCSessionResultLocation();
        last.JCMapMask = 1;
        last.JCX = 2.5;
        JCSessionRequest.IRA reading = new JCSessionRequest.IRA(1, 2, -60, 1.5);
        JSONObject location = new JSONObject(JCSessionRequest.getRequest(
                new JCSessionRequest.JCSessionRequestLocation("beacons", Arrays.asList(reading), last)));
        assertEquals("Location", location.getString("JCUser"));
        assertEquals("RSSI", location.getString("JCOperate"));
        assertEquals(1, location.getLong("JCMapMask"));
        assertEquals(2.5, location.getDouble("JCX"), 0);
        JSONObject ira = location.getJSONArray("JCArray").getJSONObject(0);
        // The readings 1 and 2 combine as 1 << 16 | 2 = 65538, so the first IRA argument fills the
        // upper 16 bits of JCObjId.
        assertEquals(65538, ira.getLong("JCObjId"));
        assertEquals(-60, ira.getInt("JCRSSI"));
        assertEquals(1.5, ira.getDouble("JCAccuracy"), 0);

        JSONObject query = new JSONObject(JCSessionRequest.getRequest(new JCSessionRequest.JCSessionRequestQueryTable(
                3, 4, JCSessionRequest.JCTABLE.Feature, new String[] { "name" }, new JCParameters[] { new JCParameters("id", 7) })));
        assertEquals("Feature", query.getString("JCTable"));
        // Parameters go out as objects in JCArray, and the selected columns go out as JCSelectSet.
        assertEquals(7, query.getJSONArray("JCArray").getJSONObject(0).getInt("id"));
        assertEquals("name", query.getJSONArray("JCSelectSet").getString(0));

        JSONObject profile = new JSONObject(JCSessionRequest.getRequest(new JCSessionRequest.JCSessionRequestProfile(5, 6)));
        // A profile request puts 0 in its top-level JCObjId. Its two arguments become JCObjMask
        // and JCObjId of a single array entry holding nothing else.
        assertEquals(0, profile.getLong("JCObjId"));
        JSONObject pids = profile.getJSONArray("JCArray").getJSONObject(0);
        assertEquals(5, pids.getLong("JCObjMask"));
        assertEquals(6, pids.getLong("JCObjId"));
        assertEquals(2, pids.length());
    }

    /**
     * Fails unless a path exists, then copies the result's nodes in iteration order.
     */
    private static List<String> path(PathGrid.SearchResult<String> result) {
        assertTrue(result.hasPath());
        List<String> nodes = new ArrayList<>();
        for (String n : result) {
            nodes.add(n);
        }
        return nodes;
    }

    private static List<Graphic> search(QuadNode root, Envelop box, int maxCount) {
        List<Graphic> found = new ArrayList<>();
        // The 1000 and maxCount go straight to QuadNode.search, which appends its hits to found.
        root.search(box, 1000, maxCount, found);
        return found;
    }

    private static Graphic square(float x, float y, float size) {
        return new Graphic(rectangle(x, y, x + size, y + size), null);
    }

    private static Polygon rectangle(float left, float top, float right, float bottom) {
        Polygon polygon = new Polygon();
        polygon.addPoint(left, top);
        polygon.addPoint(right, top);
        polygon.addPoint(right, bottom);
        polygon.addPoint(left, bottom);
        // addEnd closes the ring after the four corners, added top-left, top-right, bottom-right,
        // bottom-left.
        polygon.addEnd();
        return polygon;
    }
}
