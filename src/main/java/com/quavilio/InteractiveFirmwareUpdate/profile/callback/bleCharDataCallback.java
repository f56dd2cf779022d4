package com.quavilio.InteractiveFirmwareUpdate.profile.callback;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;

/**
 * One callback for reads, notifications and writes: the data a write has sent reaches
 * onDataReceived as well.
 */
public interface bleCharDataCallback extends DataReceivedCallback, DataSentCallback {
    @Override
    default void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
        onDataReceived(device, data);
    }
}
