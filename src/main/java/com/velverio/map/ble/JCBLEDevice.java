/*
 * Value type for one beacon reading, with a parser that walks the length-prefixed structures of a
 * raw advertisement record.
 */
package com.velverio.map.ble;

/**
 * An iBeacon seen by a scan.
 */
public class JCBLEDevice {
    private final String _uuid;
    private final int _major;
    private final int _minor;
    private final int _rssi;

    public JCBLEDevice(String uuid, int major, int minor, int rssi) {
        _uuid = uuid;
        _major = major;
        _minor = minor;
        _rssi = rssi;
    }

    public String getUuid() { return _uuid; }

    public int getMajor() { return _major; }

    public int getMinor() { return _minor; }

    public int getRssi() { return _rssi; }

    /**
     * Reads the iBeacon frame out of an advertisement record: a manufacturer specific structure
     * (type 0xFF) holding 0x02 0x15, the 16-byte uuid, major and minor. Null when there is none.
     */
    public static JCBLEDevice parse(byte[] record, int rssi) {
        int i = 0;
        while (i + 1 < record.length) {
            int len = record[i] & 0xFF;
            // A zero length marks the padding at the end. A length that runs past the record stops
            // the walk instead of reading out of bounds.
            if (len == 0 || i + len >= record.length) {
                break;
            }
            // p skips the length byte, the type byte and the next two bytes, and lands on the pair
            // the class comment names.
            int p = i + 4;
            // The last byte read is minor's low byte at p+21, which is i+25, so len must be at
            // least 25 to keep it inside the structure.
            if ((record[i + 1] & 0xFF) == 0xFF && len >= 25
                    && record[p] == 0x02 && record[p + 1] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int j = 0; j < 16; j++) {
                    // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout. %02X prints a
                    // negative byte as unsigned, so 0xAB prints AB.
                    if (j == 4 || j == 6 || j == 8 || j == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format("%02X", record[p + 2 + j]));
                }
                // Big-endian: the bytes 0x01 0x02 give 258.
                int major = ((record[p + 18] & 0xFF) << 8) | (record[p + 19] & 0xFF);
                int minor = ((record[p + 20] & 0xFF) << 8) | (record[p + 21] & 0xFF);
                return new JCBLEDevice(uuid.toString(), major, minor, rssi);
            }
            i += len + 1;
        }
        return null;
    }
}
