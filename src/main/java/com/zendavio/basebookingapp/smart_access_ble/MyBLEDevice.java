/*
 * Wraps a scanned BluetoothDevice with a display name parsed from the local-name fields of its raw
 * advertising record, falling back to "N/A". Equality and hash use only the device, so two scan
 * results for the same device count as equal whatever their names.
 */
package com.zendavio.basebookingapp.smart_access_ble;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MyBLEDevice {
    private BluetoothDevice device;
    private String name;
    private byte[] scanRecord;

    private static final String TAG = "MyBLEDevice";
    private static final int COMPLETE_LOCAL_NAME = 0x09;
    private static final int SHORTENED_LOCAL_NAME = 0x08;

    public MyBLEDevice (BluetoothDevice device, byte[] scanRecord) {
        this.device = device;
        this.scanRecord = scanRecord;

        ArrayList<String> localNameList = decodeDeviceNames(scanRecord);
        this.name = "N/A";

        // With several names, one of 16 characters ending in "03" is preferred, excluding the
        // single literal value tested; without a match the name stays "N/A". A single name is used
        // without that check.
        if (localNameList.size() > 1) {
            String validLocalName = getBestName(localNameList);
            if (validLocalName != null) this.name = validLocalName;
        } else if (localNameList.size() == 1) {
            this.name = localNameList.get(0);
        }
    }

    private String getBestName(ArrayList<String> localNameList) {
        for (String localName : localNameList) {
            if (localName.length() == 16 && localName.endsWith("03") && !localName.equals("0000000000000003")) {
                return localName;
            }
        }
        return null;
    }

    /**
     * Walks advertising structures: a length byte, a type byte, then length − 1 data bytes.
     * Example: 05 09 41 42 43 44 gives length 5, type 0x09, "ABCD", and index moves past the data.
     * A zero length or a record ending after a length byte stops the walk. The set merges
     * duplicate names, and the returned order is not defined.
     */
    public static ArrayList<String> decodeDeviceNames(byte[] scanRecord) {
        Set<String> names = new HashSet<>();

        int length;
        int index = 0;
        while (index < scanRecord.length) {
            length = scanRecord[index++] & 0xFF;

            // Zero value indicates that we are done with the record now
            if (length == 0 || index >= scanRecord.length) break;

            int type = scanRecord[index];

            // Complete or shortened local device name
            if (type == COMPLETE_LOCAL_NAME || type == SHORTENED_LOCAL_NAME) {
                String name = decodeLocalName(scanRecord, index + 1, length - 1);
                if (name != null) {
                    names.add(name);
                }
            }

            index += length;
        }

        return new ArrayList<>(names);
    }

    /**
     * A structure whose length runs past the record end raises IndexOutOfBoundsException, and that
     * name is skipped as null.
     */
    public static String decodeLocalName(byte[] data, int start, int length) {
        try {
            return new String(data, start, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unable to convert the complete local name to UTF-8", e);
            return null;
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Error when reading complete local name", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MyBLEDevice myBLEDevice = (MyBLEDevice) o;
        return device.equals(myBLEDevice.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
