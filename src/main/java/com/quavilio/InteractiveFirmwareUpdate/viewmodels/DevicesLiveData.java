package com.quavilio.InteractiveFirmwareUpdate.viewmodels;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import androidx.lifecycle.LiveData;

import com.quavilio.InteractiveFirmwareUpdate.adapter.DiscoveredBluetoothDevice;
import com.quavilio.InteractiveFirmwareUpdate.profile.MainBLEManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices found by the scan, published as the list that the enabled filters let through.
 */
public class DevicesLiveData extends LiveData<List<DiscoveredBluetoothDevice>> {
    // A signal this strong or stronger counts as nearby.
    private static final int NEARBY_RSSI = -50;
    // By address, in the order first found.
    private final Map<String, DiscoveredBluetoothDevice> found = new LinkedHashMap<>();
    boolean uuidFilter, nearbyFilter;

    void deviceDiscovered(ScanResult result) {
        found.put(result.getDevice().getAddress(), new DiscoveredBluetoothDevice(result));
        applyFilters();
    }

    void applyFilters() {
        List<DiscoveredBluetoothDevice> shown = new ArrayList<>();
        for (DiscoveredBluetoothDevice device : found.values()) {
            ScanRecord record = device.getScanResult().getScanRecord();
            boolean otap = record != null && record.getServiceUuids() != null
                    && record.getServiceUuids().contains(new ParcelUuid(MainBLEManager.SERVICE_ID_OTAP));
            if ((!uuidFilter || otap) && (!nearbyFilter || device.getRssi() >= NEARBY_RSSI))
                shown.add(device);
        }
        setValue(shown);
    }

    public void clear() {
        found.clear();
        applyFilters();
    }
}
