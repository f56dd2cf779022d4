/*
 * Works as a view model that owns one MainBLEManager, built from the application, and passes each
 * call straight through to it. connect, initConnection and setDeviceNULL keep track of the chosen
 * device in the public device field. The LiveData getters expose the manager's connection state
 * and the values it reads. The send, read and MTU methods hand their bytes and requests to the
 * manager.
 */
package com.quavilio.InteractiveFirmwareUpdate.viewmodels;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.quavilio.InteractiveFirmwareUpdate.adapter.DiscoveredBluetoothDevice;
import com.quavilio.InteractiveFirmwareUpdate.profile.MainBLEManager;

import no.nordicsemi.android.ble.livedata.state.ConnectionState;

/**
 * Holds the connection to one device through its MainBLEManager.
 */
public class BLEInterfacing extends AndroidViewModel {
    private final MainBLEManager manager;
    /**
     * disconnect does not clear this field, so after a disconnect, connect does nothing until
     * setDeviceNULL has run.
     */
    public BluetoothDevice device;

    public BLEInterfacing(@NonNull Application application) {
        super(application);
        manager = new MainBLEManager(getApplication());
    }

    /** Connects unless a device is already set; setDeviceNULL() first to connect to another. */
    public void connect(DiscoveredBluetoothDevice target) {
        if (device == null)
            initConnection(target.getDevice());
    }

    public void initConnection(BluetoothDevice bluetoothDevice) {
        // Set before the connect request is queued, so connect already refuses another target
        // while this one is still connecting.
        device = bluetoothDevice;
        manager.connect(bluetoothDevice).enqueue();
    }

    public void setDeviceNULL() {
        device = null;
    }

    public void disconnect() {
        manager.disconnect().enqueue();
    }

    public LiveData<ConnectionState> getConnectionState() {
        return manager.getState();
    }

    public LiveData<byte[]> getIndicateState() {
        return manager.getIndicateState();
    }

    public LiveData<byte[]> getFirmwareVersion() {
        return manager.getFirmWareRev();
    }

    public LiveData<byte[]> getHardwareVersion() {
        return manager.getHardwareRev();
    }

    public LiveData<byte[]> getModelNameString() {
        return manager.getModelNameString();
    }

    public void read_set_OTAP() {
        manager.readOTAPControlData();
    }

    public void sendControlData(byte[] data) {
        manager.sendOTAPControlData(data);
    }

    public void sendOtapData(byte[] data) {
        manager.otapWriteData(data);
    }

    public void setMTU(int mtu) {
        manager.requestMTU(mtu);
    }
}
