/*
 * Wraps one ScanResult and reads the device, name, address and RSSI from it on each call, so a
 * newer scan result needs a new wrapper.
 */
package com.quavilio.InteractiveFirmwareUpdate.adapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * A device that the scan found, as its last scan result tells it.
 */
public class DiscoveredBluetoothDevice {
    private final ScanResult scanResult;

    public DiscoveredBluetoothDevice(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public BluetoothDevice getDevice() {
        return scanResult.getDevice();
    }

    /**
     * Turns off the lint check for the Bluetooth permission that getName needs.
     */
    @SuppressLint("MissingPermission")
    public String getName() {
        return getDevice().getName();
    }

    public String getAddress() {
        return getDevice().getAddress();
    }

    public int getRssi() {
        return scanResult.getRssi();
    }
}
