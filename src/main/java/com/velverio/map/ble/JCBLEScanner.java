/*
 * Starts a Bluetooth LE scan. Its callback parses each result and records the beacons that pass
 * the filter, while a Runnable that reposts itself on the main thread empties that record into a
 * list for the listener every period. The callback and the report share the record, so both lock
 * it. startScan must come first; stopScan removes the pending report and stops the scan.
 */
package com.velverio.map.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bluetooth LE scan for iBeacons. The beacons that pass the filter are collected and handed to
 * the listener on the main thread once per period; stopScan ends the scan and the reports.
 */
public class JCBLEScanner {
    private final JCBLEListener _listener;
    private final JCBLEFilter _filter;
    private final long _period;
    private final Handler _handlerMain = new Handler(Looper.getMainLooper());
    /**
     * Keyed by uuid:major:minor, so a beacon heard many times in one period is reported once, with
     * its latest rssi, in the order it was first heard.
     */
    private final Map<String, JCBLEDevice> _found = new LinkedHashMap<>();
    private BluetoothLeScanner _scanner;

    private final ScanCallback _callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            JCBLEDevice device = record == null ? null : JCBLEDevice.parse(record.getBytes(), result.getRssi());
            if (device != null && _filter.accept(device)) {
                synchronized (_found) {
                    _found.put(device.getUuid() + ":" + device.getMajor() + ":" + device.getMinor(), device);
                }
            }
        }
    };

    private final Runnable _report = new Runnable() {
        @Override
        public void run() {
            List<JCBLEDevice> devices;
            synchronized (_found) {
                // The map is copied and cleared under the lock, so a reading is reported in
                // exactly one period; the listener gets the copy outside the lock.
                devices = new ArrayList<>(_found.values());
                _found.clear();
            }
            _listener.onDeviceFind(devices);
            // Reposting keeps the reports coming every _period until stopScan removes this
            // Runnable.
            _handlerMain.postDelayed(this, _period);
        }
    };

    public JCBLEScanner(JCBLEListener listener, JCBLEFilter filter, long period) {
        _listener = listener;
        _filter = filter;
        _period = period;
    }

    public void startScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        _scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With no adapter or no LE scanner nothing starts, and no report is ever posted.
        if (_scanner == null) {
            return;
        }
        _scanner.startScan(_callback);
        _handlerMain.postDelayed(_report, _period);
    }

    public void stopScan() {
        _handlerMain.removeCallbacks(_report);
        if (_scanner != null) {
            _scanner.stopScan(_callback);
            _scanner = null;
        }
    }
}
