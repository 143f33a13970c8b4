/*
 * Receives the batches that JCBLEScanner reports each period.
 */
package com.velverio.map.ble;

import java.util.List;

public interface JCBLEListener {
    /**
     * Called on the main thread once per scan period with the devices seen in it, maybe none.
     */
    void onDeviceFind(List<JCBLEDevice> deviceList);
}
