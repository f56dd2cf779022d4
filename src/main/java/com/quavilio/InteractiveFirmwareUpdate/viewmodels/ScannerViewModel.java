/*
 * Runs a Bluetooth LE scan with the platform scanner and passes each result to two LiveData
 * objects. The scanner state is marked as having records, and the device list adds or replaces the
 * device by address and then filters again. The filter setters change the list's flags and
 * republish at once, without a new scan.
 */
package com.quavilio.InteractiveFirmwareUpdate.viewmodels;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

/**
 * Scans for Bluetooth LE devices with the framework's scanner.
 */
public class ScannerViewModel extends AndroidViewModel {
    private final DevicesLiveData devices = new DevicesLiveData();
    private final ScannerStateLiveData scannerState = new ScannerStateLiveData();
    /**
     * Keeps the same callback from being started twice; it tracks only the calls made through this
     * class.
     */
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            scannerState.recordFound();
            devices.deviceDiscovered(result);
        }
    };

    public ScannerViewModel(@NonNull Application application) {
        super(application);
    }

    public DevicesLiveData getDevices() {
        return devices;
    }

    public ScannerStateLiveData getScannerState() {
        return scannerState;
    }

    /** Starts scanning unless a scan is running already. */
    public void startScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off, so the call then does nothing and scanning
        // stays false.
        if (!scanning && scanner != null) {
            scanner.startScan(scanCallback);
            scanning = true;
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanning && scanner != null)
            scanner.stopScan(scanCallback);
        // Cleared even when the scanner is gone, so startScan can start again once Bluetooth is
        // back on.
        scanning = false;
    }

    /** Publishes the state again, so that its observers check it anew. */
    public void refresh() {
        // Sets the same object again; LiveData notifies its observers even when the value is
        // unchanged.
        scannerState.setValue(scannerState);
    }

    public void filterByUuid(boolean enabled) {
        devices.uuidFilter = enabled;
        devices.applyFilters();
    }

    public boolean isUuidFilterEnabled() {
        return devices.uuidFilter;
    }

    public void filterByDistance(boolean enabled) {
        devices.nearbyFilter = enabled;
        devices.applyFilters();
    }

    public boolean isNearbyFilterEnabled() {
        return devices.nearbyFilter;
    }
}
