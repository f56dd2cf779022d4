// Stand-in for no.nordicsemi.android:ble-livedata's ObservableBleManager (not served here): a
// BleManager whose connection state is a LiveData, fed by a ConnectionObserver set on itself.
package no.nordicsemi.android.ble.livedata;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.livedata.state.ConnectionState;
import no.nordicsemi.android.ble.livedata.state.ConnectionState.State;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

/**
 * This stub publishes only the connection state, unlike the library's ObservableBleManager, which
 * also publishes a bonding state through getBondingState.
 */
public abstract class ObservableBleManager extends BleManager {
    private final MutableLiveData<ConnectionState> state =
            new MutableLiveData<>(new ConnectionState.Disconnected(ConnectionObserver.REASON_UNKNOWN));

    public ObservableBleManager(@NonNull final Context context) {
        super(context);
        setConnectionObserver(new ConnectionObserver() {
            @Override
            public void onDeviceConnecting(@NonNull BluetoothDevice device) {
                state.setValue(new ConnectionState(State.CONNECTING));
            }

            @Override
            public void onDeviceConnected(@NonNull BluetoothDevice device) {
                state.setValue(new ConnectionState(State.INITIALIZING));
            }

            @Override
            public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
                state.setValue(new ConnectionState.Disconnected(reason));
            }

            @Override
            public void onDeviceReady(@NonNull BluetoothDevice device) {
                state.setValue(new ConnectionState(State.READY));
            }

            @Override
            public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
                state.setValue(new ConnectionState(State.DISCONNECTING));
            }

            @Override
            public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
                state.setValue(new ConnectionState.Disconnected(reason));
            }
        });
    }

    public final LiveData<ConnectionState> getState() {
        return state;
    }
}
