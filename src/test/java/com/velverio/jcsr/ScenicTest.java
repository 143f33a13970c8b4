/*
 * Drives the scenic-spot screens through Robolectric, starting each time from MainActivity and
 * following the intents it fires. The list tests check each row against ScenicData's spots. Each
 * row's distance is measured in a straight line from SolutionConfig's point, or from a broadcast
 * fix. The navigation test compares the planned route's length with the straight distance and
 * reads what TTSController spoke. The tour tests feed orientation readings to ActivityARAli and
 * watch its markers move, hide, change artwork and open a detail panel. ScenicData,
 * SolutionConfig, AMapNavi and TTSController are reached through their shared instances, so each
 * check reads the same objects the screens used.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.velverio.jcsr.data.PoiWrap;
import com.velverio.jcsr.data.ScenicData;
import com.velverio.jcsr.util.TTSController;
import com.velverio.map.solution.SolutionConfig;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ScenicTest {

    @Test
    public void theListShowsEverySpotWithItsDistanceAndARowOpensItsDetail() {
        ScenicListActivity list = openList();
        List<PoiWrap> spots = ScenicData.getInstance(list).getPoiWraps();
        ListView rows = list.findViewById(R.id.list_poi);
        // Four spots are expected; the loop below checks the rows against ScenicData in the same
        // order.
        assertEquals(4, rows.getAdapter().getCount());
        // No fix has been broadcast yet, so the rows are expected to measure from the configured
        // centre.
        LatLng centre = new LatLng(SolutionConfig.getLat(), SolutionConfig.getLon());
        for (int i = 0; i < spots.size(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            PoiWrap spot = spots.get(i);
            assertEquals(spot.name, text(row, R.id.lable_name));
            double dist = AMapUtils.calculateLineDistance(centre, new LatLng(spot.lat, spot.lng));
            // Distances show with one decimal and the 米 suffix, so 1234.56 becomes 1234.6米;
            // recomputing with the same AMapUtils call lets the strings match exactly.
            assertEquals(String.format("%.01f米", dist), text(row, R.id.lable_distance));
        }

        // Clicking row 1 should start ScenicDetailActivity; Support.started fails if no activity
        // or a different one was started.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 0);
        ActivityController<ScenicDetailActivity> detail = Support.started(list, ScenicDetailActivity.class);
        // Recreating the detail activity means the checks below pass only if the chosen spot is
        // not lost across recreation.
        detail.recreate(); // as the system does on rotation
        View page = detail.get().getWindow().getDecorView();
        assertEquals("椰林广场", text(page, R.id.lable_name));
        assertEquals(spots.get(1).description, text(page, R.id.lable_description));
        // The detail page must show the same distance text as the list row it was opened from.
        assertEquals(text(rows.getAdapter().getView(1, null, rows), R.id.lable_distance), text(page, R.id.lable_distance));
    }

    @Test
    public void eachNewFixUpdatesTheRowsDistances() {
        ScenicListActivity list = openList();
        ListView rows = list.findViewById(R.id.list_poi);
        PoiWrap spot = ScenicData.getInstance(list).getPoiWraps().get(0);
        for (LatLng fix : new LatLng[] { new LatLng(18.2900, 109.3500), new LatLng(18.2920, 109.3510) }) {
            // The fix reaches the list as a broadcast with latitude and longitude extras; idling
            // the looper delivers it and lets the rows redraw.
            list.sendBroadcast(new Intent("com.velverio.jcsr.updatelocation").putExtra("latitude", fix.latitude)
                    .putExtra("longitude", fix.longitude));
            Support.idle();
            double dist = AMapUtils.calculateLineDistance(fix, new LatLng(spot.lat, spot.lng));
            // Row 0 must show the distance from the latest fix. The second pass proves the row is
            // refreshed on every fix, not just the first.
            assertEquals(String.format("%.01f米", dist), text(rows.getChildAt(0), R.id.lable_distance));
        }
    }

    @Test
    public void navigatingToASpotSpeaksTheRoutesLength() throws Exception {
        ScenicListActivity list = openList();
        ListView rows = list.findViewById(R.id.list_poi);
        // The locate button on row 0 is expected to start ActivityNavigate for that spot.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.btn_item_loc).performClick();
        Support.next(list, ActivityNavigate.class);

        int length = AMapNavi.getInstance(list).getNaviPath().getAllLength();
        PoiWrap spot = ScenicData.getInstance(list).getPoiWraps().get(0);
        float[] straight = new float[1];
        Location.distanceBetween(SolutionConfig.getLat(), SolutionConfig.getLon(), spot.lat, spot.lng, straight);
        // The route must be within one metre of the straight-line distance, so the planned path is
        // expected to be direct here.
        assertEquals(straight[0], length, 1f);
        // TTSController keeps its TextToSpeech in the private field tts; reflection reaches it so
        // the shadow can report the last spoken text.
        Field tts = TTSController.class.getDeclaredField("tts");
        tts.setAccessible(true);
        String spoken = shadowOf((TextToSpeech) tts.get(TTSController.getInstance(list))).getLastSpokenText();
        // The spoken text must contain the route length in whole metres followed by 米; the message
        // argument shows what was said if this fails.
        assertTrue(spoken, spoken.contains(length + "米"));
    }

    @Test
    public void theTourShowsOneMarkerPerSpotPlacedByTheHeading() {
        ActivityARAli ar = openTour();
        ViewGroup markers = ar.findViewById(R.id.ar_markers);
        assertEquals(4, markers.getChildCount());

        PoiWrap spot = ScenicData.getInstance(ar).getPoiWraps().get(0);
        // distanceBetween writes the distance to results[0] and the initial bearing from the
        // centre to the spot to results[1]; only the bearing is used.
        float[] results = new float[2];
        Location.distanceBetween(SolutionConfig.getLat(), SolutionConfig.getLon(), spot.lat, spot.lng, results);
        View marker = markers.getChildAt(0);
        // Facing exactly along the spot's bearing gives the reference position, with the marker on
        // screen.
        heading(ar, results[1]);
        float ahead = marker.getTranslationX();
        assertEquals(View.VISIBLE, marker.getVisibility());
        heading(ar, results[1] + 10);
        // Turning 10° clockwise must move the marker left, as something ahead appears to drift the
        // other way.
        assertTrue(marker.getTranslationX() < ahead);
        heading(ar, results[1] + 90);
        // At 90° off the bearing the marker is hidden but keeps its place in layout, INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, marker.getVisibility());
    }

    @Test
    public void touchingAMarkersCentreHighlightsItAndOpensItsDetail() {
        ActivityARAli ar = openTour();
        ViewGroup markers = ar.findViewById(R.id.ar_markers);
        PoiWrap spot = ScenicData.getInstance(ar).getPoiWraps().get(0);
        float[] results = new float[2];
        Location.distanceBetween(SolutionConfig.getLat(), SolutionConfig.getLon(), spot.lat, spot.lng, results);
        // The heading is sent twice with an idle in between, so layout has run before the second
        // reading places marker 0 where the touch lands.
        heading(ar, results[1]);
        Support.idle();
        heading(ar, results[1]);
        View marker = markers.getChildAt(0);
        int[] at = new int[2];
        marker.getLocationInWindow(at);
        // The touch targets the marker's centre in window coordinates, as a real tap would.
        float x = at[0] + marker.getWidth() / 2f, y = at[1] + marker.getHeight() / 2f;
        View window = ar.getWindow().getDecorView();
        // Dispatching through the decor view goes through normal hit testing instead of calling
        // the marker's listener directly.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        Support.idle();
        ViewGroup detail = ar.findViewById(R.id.field_ar_detail);
        assertEquals("观海亭", text(detail, R.id.lable_name));
        for (int i = 0; i < markers.getChildCount(); i++) {
            int art = shadowOf(markers.getChildAt(i).getBackground()).getCreatedFromResId();
            // Only the touched marker, index 0, has the blue artwork; every other marker keeps the
            // red one.
            assertEquals(i == 0 ? R.drawable.img_poi_marker_blue : R.drawable.img_poi_marker_red, art);
        }
        // Clicking field_proxi_base closes the panel, which must then have no children left.
        detail.findViewById(R.id.field_proxi_base).performClick();
        Support.idle();
        assertEquals(0, detail.getChildCount());
    }

    /**
     * Builds a fresh MainActivity and taps its spot entry; Support.next fails the test if that tap
     * started another screen.
     */
    private static ScenicListActivity openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_spot_layout).performClick();
        return Support.next(main, ScenicListActivity.class);
    }

    private static ActivityARAli openTour() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tour_layout).performClick();
        return Support.next(main, ActivityARAli.class);
    }

    private static void heading(ActivityARAli ar, float degrees) {
        // Only values[0] matters here, fed as the heading in degrees with the other two readings
        // held at 0.
        ar.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] { degrees, 0, 0 }).build());
    }

    /**
     * A non-TextView throws ClassCastException and an absent id throws NullPointerException,
     * either of which fails the calling test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
