/*
 * Passes only beacons whose uuid equals the configured one.
 */
package com.velverio.map.ble;

/**
 * Keeps the beacons of one uuid.
 */
public class JCBLEFilter {
    private final String _uuid;

    public JCBLEFilter(String uuid) {
        _uuid = uuid;
    }

    public boolean accept(JCBLEDevice device) {
        // Case is ignored, so a lowercase setting matches the uppercase uuid that parse builds; a
        // null uuid passes nothing.
        return _uuid != null && _uuid.equalsIgnoreCase(device.getUuid());
    }
}
