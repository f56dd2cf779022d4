/*
 * Publishes itself as its own value, so observers receive this object and read the current flags
 * from it. Changing hasRecords publishes nothing; a caller must set the value again to notify
 * observers.
 */
package com.quavilio.InteractiveFirmwareUpdate.viewmodels;

import android.bluetooth.BluetoothAdapter;

import androidx.lifecycle.MutableLiveData;

/**
 * The scanner's state, published as itself.
 */
public class ScannerStateLiveData extends MutableLiveData<ScannerStateLiveData> {
    private boolean hasRecords;

    ScannerStateLiveData() {
        setValue(this);
    }

    void recordFound() {
        hasRecords = true;
    }

    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public boolean hasRecords() {
        return hasRecords;
    }

    public void clearRecords() {
        hasRecords = false;
    }
}
