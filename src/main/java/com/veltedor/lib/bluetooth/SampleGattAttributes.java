/*
 * Holds the UUIDs of the GATT characteristics the BLE layer talks to, for several device families,
 * plus a small table of readable names. lookup returns the name stored for an exact UUID string,
 * or the given default; the static initialiser fills the table once with five entries.
 */
package com.veltedor.lib.bluetooth;

import java.util.HashMap;
import java.util.UUID;

/**
 * GATT UUIDs used by the devices, with readable names for some of them.
 */
public class SampleGattAttributes {
    /**
     * Keys match as exact strings, so case matters: NOTIFICATION_FROM_DEVICE uses uppercase hex,
     * and a lowercase "0000fff4-…" lookup would return the default.
     */
    private static HashMap<String, String> lookupTable = new HashMap<>();
    /**
     * Not final; reassigning it after class initialisation leaves the table keyed by the old
     * string.
     */
    public static String NOTIFICATION_FROM_DEVICE = "0000FFF4-0000-1000-8000-00805f9b34fb";
    public static String WRITE_TO_DEVICE = "0000FFF3-0000-1000-8000-00805f9b34fb";

    public static String SCALE_NOTIFICATION_FROM_DEVICE = "0000ffc3-0000-1000-8000-00805f9b34fb";
    public static String SCALE_WRITE_TO_DEVICE = "0000ffc1-0000-1000-8000-00805f9b34fb";
    public static String SCALE_WRITE_TO_DEVICE_NO_NOTIFY = "0000ffc2-0000-1000-8000-00805f9b34fb";
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final UUID OAD_CHARACTERISTIC_UUID1 =UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_CHARACTERISTIC_BLOCK_UUID =  UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final String WRITE_CHAR_9301 = "00005302-0000-0041-4c50-574953450000";
    public static final String NOTIF_CHAR_9301 = "00005303-0000-0041-4c50-574953450000";
    public static final UUID NORDIC_UUID_CHARACTERISTIC_WRITE = UUID.fromString("00008FFA-1212-EFDE-1523-785FEABCD123");
    public static final UUID NORDIC_UUID_CHARACTERISTIC_NOTIFY = UUID.fromString("00008FFB-1212-EFDE-1523-785FEABCD123");
    static {

        // Sample Services.
        lookupTable.put("0000fff0-0000-1000-8000-00805f9b34fb", "Comunication Service");
        lookupTable.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        // Sample Characteristics.
        lookupTable.put(NOTIFICATION_FROM_DEVICE, "Notification from device");
        lookupTable.put(WRITE_TO_DEVICE, "Write to device");
        lookupTable.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    /**
     * A null or unknown uuid gives null from the map, so defaultName is returned.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = lookupTable.get(uuid);
        return name == null ? defaultName : name;
    }
}
