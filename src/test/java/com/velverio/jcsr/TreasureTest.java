/*
 * Tests the treasure-hunt map by feeding synthetic BLE scan results to the callbacks the app
 * registered with the shadowed LE scanner. setUp logs a tourist in and enables Bluetooth. It then
 * opens MapActivity from the main screen, draws its window once, waits for the hint text,
 * dismisses the description popup and pauses the choreographer. Each scan hands one advertisement
 * to every callback and moves the clock two seconds, so the app's periodic handling runs once.
 * Outcomes are read from the hint text, the latest popup and the backend's loots.
 */
package com.velverio.jcsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velverio.jcsr.fragment.TreasureFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import tourbackend.TourBackend;

@RunWith(RobolectricTestRunner.class)
public class TreasureTest {
    /**
     * The game's beacon UUID as 32 hex digits; beacon() turns it into the 16 bytes of the frame.
     */
    private static final String UUID = "FDA50693A4E24FB1AFCFC6EB07647825";
    private TourBackend backend;
    private MapActivity map;
    private TreasureFragment treasure;

    @Before
    public void setUp() throws Exception {
        Support.syncTasks();
        backend = Support.backend();
        Support.login("treasure-1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_treasure_layout).performClick();
        map = Support.next(main, MapActivity.class);
        View decor = map.getWindow().getDecorView();
        // Draws the whole window once into a bitmap of its own size, so views that act on their
        // first draw do so before the wait below.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        Support.waitFor(() -> hint() != null && hint().getText().length() > 0);
        treasure = (TreasureFragment) map.getFragmentManager().findFragmentById(R.id.field_poi_list);
        // The game's description shows on its first start; 知道了 closes it.
        latestPopup().getContentView().findViewById(R.id.treasure_statu_open).performClick();
        // Animation frames run only as the test moves the clock, so one scan period passes at a time.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void theGamesBeaconsAreMarkedOnTheMap() throws Exception {
        // The game's three beacons give three markers and this count in the hint.
        assertEquals("发现了3个藏宝点!", hint().getText().toString());
        assertEquals(3, markers().size());
    }

    @Test
    public void aStrongBeaconIsFoundAndLooted() throws Exception {
        PopupWindow before = latestPopup();
        // Minor 2 at −60 dBm counts as found and must open a new popup.
        scan(beacon(UUID, 2), -60);
        PopupWindow found = latestPopup();
        assertNotSame(before, found);
        // Opening triggers a loot at the backend, whose message must be the text the prize popup
        // shows.
        found.getContentView().findViewById(R.id.treasure_statu_open).performClick();
        Support.idle();

        String msg = backend.loots.get(backend.loots.size() - 1).getString("msg");
        PopupWindow prize = latestPopup();
        TextView shown = prize.getContentView().findViewById(R.id.treasure_statu_text);
        assertEquals(msg, shown.getText().toString());
        assertFalse(backend.cleartext.stream().anyMatch(path -> path.startsWith("/treasure_games.app")));

        // The looted beacon is off the game: found again, it opens nothing.
        prize.getContentView().findViewById(R.id.treasure_statu_open).performClick();
        // After the prize popup is closed, scanning the same beacon again must leave it as the
        // latest popup.
        scan(beacon(UUID, 2), -60);
        assertEquals(prize, latestPopup());
    }

    @Test
    public void aWeakBeaconIsOnlyNear() throws Exception {
        PopupWindow before = latestPopup();
        scan(beacon(UUID, 1), -90);
        assertEquals("宝物就在附近,胜利就在眼前!", hint().getText().toString());
        // A weak signal changes only the hint; no popup opens.
        assertEquals(before, latestPopup());
    }

    @Test
    public void otherUuidsAndOtherAdvertisementsAreDropped() throws Exception {
        PopupWindow before = latestPopup();
        // A frame under another UUID, then an advertisement not built by beacon(), both at strong
        // signal; neither may change the idle hint or open a popup.
        scan(beacon("00000000000000000000000000000001", 1), -50);
        scan(new byte[] { 0x02, 0x01, 0x06, 0x05, 0x09, 'B', 'e', 'a', 'c' }, -50);
        assertEquals("亲，快去藏宝点寻宝吧!", hint().getText().toString());
        assertEquals(before, latestPopup());
    }

    @Test
    public void myPrizesOpensThePrizeList() {
        map.findViewById(R.id.treasure_title_prize_layout).performClick();
        assertEquals(PersonPriceActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    /** An advertisement carrying an iBeacon frame of major 10001 and the given minor. */
    private static byte[] beacon(String uuid, int minor) {
        // Thirty bytes: the fixed header in 0..8, the UUID in 9..24, the major in 25..26 and the
        // minor in 27..28, both high byte first, and one last byte.
        byte[] record = new byte[30];
        byte[] head = { 0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15 };
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte; for example, i = 3 reads characters 6 and
            // 7 into byte 12.
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // 10001 splits high byte first: 10001 >> 8 = 39 and 10001 & 0xFF = 17, since 39 × 256 + 17
        // = 10001.
        record[25] = (byte) (10001 >> 8);
        record[26] = (byte) (10001 & 0xFF);
        // Byte 27, the minor's high byte, stays 0, so minors up to 255 arrive as given.
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    /** Delivers the advertisement to the scan and lets one report period pass. */
    private void scan(byte[] record, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), rssi, 0);
        // Every callback the app registered receives the result, as the scanner would deliver it.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Two seconds of clock let one report period elapse; with the choreographer paused, frames
        // advance only with this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private TextView hint() {
        return map.findViewById(R.id.treasure_toast_text);
    }

    @SuppressWarnings("unchecked")
    private List<Object> markers() throws Exception {
        // TreasureFragment keeps its markers in the private markerList; reflection reads it, typed
        // loosely because only its size is checked.
        Field field = TreasureFragment.class.getDeclaredField("markerList");
        field.setAccessible(true);
        return (List<Object>) field.get(treasure);
    }

    private static PopupWindow latestPopup() {
        // The application shadow reports the popup shown last, so an unchanged result means no new
        // popup opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
