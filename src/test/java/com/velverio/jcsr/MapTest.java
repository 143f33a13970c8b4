/*
 * Exercises the navigation category, map, route panel, trace tracking, shop details and location
 * service under Robolectric, with Support's tasks and backend prepared in setUp. openCategory is
 * the common entry: it opens a category from NavigationCategoryActivity, renders the map window
 * and waits until the first point has a marker. MapActivity keeps its points in a static list read
 * through getPoiList, and some tests read private state of MapActivity, MapStateMachine and
 * TraceData by reflection. Back presses go through back, which sends both halves of the key.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velverio.jcsr.data.AppPreference;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.TraceData;
import com.velverio.jcsr.service.LocationService;
import com.velverio.jcsr.statemachine.MapStateMachine;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void setUp() throws Exception {
        Support.syncTasks();
        Support.backend();
    }

    @Test
    public void aCategoryOpensTheMapWithOneMarkerPerFacility() throws Exception {
        // The toilet category holds two facilities, and each one's marker is titled with its name.
        MapActivity map = openCategory(R.id.category_item_toilet_layout);
        List<PoiWrap> toilets = MapActivity.getPoiList();
        assertEquals(2, toilets.size());
        for (PoiWrap pw : toilets) {
            assertEquals(pw.name, pw.marker.getTitle());
            assertTrue(pw.name.contains("卫生间"));
        }
        assertEquals("景点导航", ((TextView) map.findViewById(R.id.lable_title)).getText().toString());
    }

    @Test
    public void aSearchWithoutHitsSaysSo() {
        // A keyword no facility matches; the search reports it with a toast.
        NavigationCategoryActivity category = Robolectric.buildActivity(NavigationCategoryActivity.class).setup().windowFocusChanged(true).get();
        ((EditText) category.findViewById(R.id.category_edit)).setText("不存在的设施");
        category.findViewById(R.id.category_search).performClick();
        Support.idle();
        assertEquals("没有查询到相关信息!", ShadowToast.getTextOfLatestToast());

        // The keyword goes whole, '#' included. The keyboard's send key, and Enter going down
        // then up, each search once.
        EditText edit = category.findViewById(R.id.category_edit);
        edit.setText("卫生间#东门");
        edit.requestFocus();
        // Counting toasts from here shows that the send action and the Enter down/up pair each
        // search exactly once, two toasts in all; searching on both Enter halves would make three.
        int toasts = ShadowToast.shownToastCount();
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Support.idle();
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Support.idle();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("没有查询到相关信息!", ShadowToast.getTextOfLatestToast());
        // No dialog shown during the searches may still be open afterwards.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aMarkerOpensItsRouteAndBackReturnsThenLeaves() throws Exception {
        MapActivity map = openCategory(R.id.category_item_toilet_layout);
        PoiWrap toilet = MapActivity.getPoiList().get(0);
        ViewGroup route = map.findViewById(R.id.field_frag_route);
        // Called directly as a marker tap would be; the route panel fills in asynchronously, so
        // the test polls until it holds one child.
        map.onMarkerClick(toilet.marker);
        Support.waitFor(() -> route.getChildCount() == 1);

        assertEquals(toilet.name, ((TextView) route.findViewById(R.id.lable_title)).getText().toString());
        // Distance shows one decimal and the time is distance * 2 / 60 minutes with a floor of 1:
        // 45 m gives 1.5 minutes, while 20 m gives 0.67, raised to 1.0.
        assertTrue(toilet.distance > 0);
        assertEquals(String.format("%.01f米", toilet.distance), ((TextView) route.findViewById(R.id.lable_dist)).getText().toString());
        assertEquals(String.format("约%.1f分钟", Math.max(1f, (float) toilet.distance * 2 / 60)),
                ((TextView) route.findViewById(R.id.lable_time)).getText().toString());
        Support.idle();
        // Legacy graphics never break a line, so each text's column must hold it at one em a glyph.
        for (int id : new int[] { R.id.lable_title, R.id.lable_dist, R.id.lable_time }) {
            TextView text = route.findViewById(id);
            View column = (View) text.getParent();
            assertTrue(column.getWidth() >= text.length() * text.getTextSize());
        }

        // The first back closes the route panel and brings the action bar back without leaving;
        // the second finishes the activity.
        back(map);
        Support.waitFor(() -> route.getChildCount() == 0 && map.findViewById(R.id.field_action_bar).isShown());
        assertFalse(map.isFinishing());
        back(map);
        assertTrue(map.isFinishing());
    }

    @Test
    public void reachingASpotMarksTheTraceAndShowsTheApproachBar() throws Exception {
        MapActivity map = openCategory(R.id.category_item_toilet_layout);
        View approach = map.findViewById(R.id.fragment_indoor_approach_layout);
        assertFalse(approach.isShown());
        // Reflection reaches the state machine's trace data, whose item list is captured before
        // the location update.
        MapStateMachine machine = (MapStateMachine) field(map, MapActivity.class, "_mapStateMachine");
        TraceData traceData = (TraceData) field(machine, MapStateMachine.class, "_traceData");
        List<TraceData.TraceItem> shown = traceData.getItemList();
        int spots = shown.size();
        // A location sent on the same action the location service broadcasts, close enough to the
        // first spot that it is marked done.
        map.sendBroadcast(new Intent("com.velverio.jcsr.updatelocation").putExtra("latitude", 18.29351)
                .putExtra("longitude", 109.35201));
        Support.idle();
        assertEquals(spots, shown.size()); // a list handed out before keeps its spots

        // The trace is persisted as JSON in AppPreference; a fresh TraceData built afterwards must
        // load it, so the saved form stays readable.
        JSONArray trace = new JSONArray(AppPreference.getTraceData(map));
        assertEquals("观海亭", trace.getJSONObject(0).getString("name"));
        assertTrue(trace.getJSONObject(0).getBoolean("done"));
        assertFalse(trace.getJSONObject(1).getBoolean("done"));
        assertTrue(new TraceData(map, machine).isLoadSuc());

        // Reaching a spot shows the approach bar; tapping it opens the point panel for that spot
        // and hides the my-location button until back closes the panel.
        assertTrue(approach.isShown());
        approach.performClick();
        ViewGroup panel = map.findViewById(R.id.field_poi_list);
        Support.waitFor(() -> panel.getChildCount() == 1);
        assertEquals("观海亭", ((TextView) panel.findViewById(R.id.lable_name)).getText().toString());
        View myLocation = map.findViewById(R.id.btn_my_location);
        assertFalse(myLocation.isShown());
        back(map);
        Support.waitFor(() -> panel.getChildCount() == 0 && myLocation.isShown());

        // The reached spot is drawn until the trace is cleaned.
        TraceData.TraceItem reached = traceData.getItemList().get(0);
        assertNotNull(reached.polygon);
        traceData.cleanTraceData();
        assertNull(reached.polygon);
    }

    @Test
    public void theHeadingMovesOnlyForChangesOfThreeDegreesOrMore() throws Exception {
        MapActivity map = openCategory(R.id.category_item_toilet_layout);
        Field angle = MapActivity.class.getDeclaredField("_angle");
        angle.setAccessible(true);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        // The heading is compared with the last accepted value, not the last reading: 42 is 2
        // degrees from 40 and is ignored, while 44 is 4 degrees from 40 and is taken, though only
        // 2 from the ignored 42.
        float[] headings = { 40f, 42f, 44f };
        float[] expected = { 40f, 40f, 44f };
        for (int i = 0; i < headings.length; i++) {
            Thread.sleep(150);
            map.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
                    .setValues(new float[] { headings[i], 0, 0 }).build());
            assertEquals(expected[i], angle.getFloat(map), 0.001f);
        }
    }

    @Test
    public void theRoutePanelsDetailsOpenTheShopOfThatName() throws Exception {
        MapActivity map = openCategory(R.id.category_item_food_layout);
        PoiWrap restaurant = MapActivity.getPoiList().get(0);
        // The first food point's route panel has a details link that opens ShopDetailsActivity for
        // the shop of that name.
        map.onMarkerClick(restaurant.marker);
        ViewGroup route = map.findViewById(R.id.field_frag_route);
        Support.waitFor(() -> route.getChildCount() == 1);
        route.findViewById(R.id.datails_layout).performClick();
        ShopDetailsActivity shop = Support.next(map, ShopDetailsActivity.class);
        Support.idle();
        assertEquals("海鲜餐厅", ((TextView) shop.findViewById(R.id.shop_name)).getText().toString());
        assertEquals("地址: 景区东侧海滨路", ((TextView) shop.findViewById(R.id.shop_address)).getText().toString());

        // A store name the backend doesn't know: the details screen shows a toast and closes
        // itself.
        Intent none = new Intent().putExtra("storeName", "无此商铺");
        ShopDetailsActivity missing = Robolectric.buildActivity(ShopDetailsActivity.class, none).setup().get();
        Support.idle();
        assertEquals("暂无该商铺的信息!", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void theServiceBroadcastsWhatTheLocationManagerReports() {
        // Only create() is run; a simulated network location must come out as the update broadcast
        // with the same coordinates.
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(18.2931);
        fix.setLongitude(109.3512);
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Support.idle();
        // Only the latest broadcast is checked, since the application may have sent others before
        // it.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.velverio.jcsr.updatelocation", last.getAction());
        assertEquals(18.2931, last.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(109.3512, last.getDoubleExtra("longitude", 0), 1e-9);
    }

    /** A category's facilities on the map, drawn once so that it loads. */
    private static MapActivity openCategory(int item) throws Exception {
        NavigationCategoryActivity category = Robolectric.buildActivity(NavigationCategoryActivity.class).setup().get();
        category.findViewById(item).performClick();
        Support.idle();
        MapActivity map = Support.next(category, MapActivity.class);
        View decor = map.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        Support.idle();
        // Markers are attached asynchronously; waiting on the first one lets callers use its
        // marker at once.
        Support.waitFor(() -> MapActivity.getPoiList().get(0).marker != null);
        return map;
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sends a full down/up pair, as a real key press would, so the activity sees both halves.
     */
    private static void back(MapActivity map) {
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
