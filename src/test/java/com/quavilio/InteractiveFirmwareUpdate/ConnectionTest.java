/*
 * Runs Robolectric tests of the connection path. In the first, a tap on a scanned device opens a
 * progress dialog, moves the connection up to READY and stores the model name, firmware and
 * hardware versions that were read. In the second, a device without one service ends up
 * disconnected, back on the scanner list. In the third, a manager connected directly writes the
 * expected bytes for each command.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;

import androidx.lifecycle.ViewModelProvider;

import com.quavilio.InteractiveFirmwareUpdate.profile.MainBLEManager;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.BLEInterfacing;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import firmwaredevice.FirmwareDevice;
import no.nordicsemi.android.ble.livedata.state.ConnectionState.State;

public class ConnectionTest extends AppTest {
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The firmware bytes {2, 1, 7} are expected back as major, minor and build, and the hardware
     * bytes {1, 0, 3} as the string "1.0.3".
     */
    static FirmwareDevice firmware(boolean twin) {
        return new FirmwareDevice("SL-200", new byte[]{2, 1, 7}, new byte[]{1, 0, 3}, twin);
    }

    /** Taps the device's row in the scanner list. */
    static void tap(MainActivity main) {
        // Each test finds only one device, so row 0 is that device.
        list(main).getChildAt(0).performClick();
    }

    @Test
    public void tappingADeviceConnectsReadsItsVersionsAndStopDisconnects() {
        MainActivity main = launch();
        List<State> states = new ArrayList<>();
        // Observed before the scan, so the recorded list begins with the state the manager holds
        // before any connection.
        new ViewModelProvider(main).get(BLEInterfacing.class).getConnectionState().observeForever(s -> states.add(s.getState()));
        found(ADDRESS, "SEA tri", firmware(false), -40, null);
        tap(main);
        idle(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Establishing connection...", shadowOf(progress).getTitle());
        // Two seconds of looper time let the posted connection and the reads finish before the
        // checks.
        idle(2000);
        assertFalse(progress.isShowing());
        assertEquals(Arrays.asList(State.DISCONNECTED, State.CONNECTING, State.INITIALIZING, State.READY), states);
        assertEquals("SL-200", MainActivity.modelName);
        assertEquals(2, MainActivity.fMajor);
        assertEquals(1, MainActivity.fMinor);
        assertEquals(7, MainActivity.fBuild);
        assertEquals("1.0.3", main.hardwareVersion);
        assertEquals("tri", MainActivity.deviceType);

        // Pausing and stopping the activity must end in a disconnect; only the last recorded state
        // is checked.
        controller.pause().stop();
        idle(1000);
        assertEquals(State.DISCONNECTED, states.get(states.size() - 1));
    }

    @Test
    public void aDeviceWithoutAHardwareServiceIsRefusedAndTheProgressCloses() {
        MainActivity main = launch();
        FirmwareDevice device = firmware(false);
        // Drops only the service whose UUID is SL_Tri_UUID; the test then expects a disconnected
        // state and the scanner list.
        device.services.removeIf(service -> service.getUuid().equals(MainBLEManager.SL_Tri_UUID));
        found(ADDRESS, "SEA tri", device, -40, null);
        tap(main);
        idle(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(State.DISCONNECTED, new ViewModelProvider(main).get(BLEInterfacing.class).getConnectionState().getValue().getState());
        assertEquals("scanner list", screen(main));
    }

    @Test
    public void managerCallsWriteToTheConnectedDevice() {
        FirmwareDevice device = firmware(true);
        BluetoothDevice bluetoothDevice = found(ADDRESS, "SEA twin", device, -40, null);
        // No activity is launched here, so the test drives its own manager straight to READY.
        MainBLEManager manager = new MainBLEManager(app);
        manager.connect(bluetoothDevice).enqueue();
        idle(2000);
        assertEquals(State.READY, manager.getState().getValue().getState());
        assertEquals("twin", MainActivity.deviceType);

        manager.turnSEALEGS(true);
        idle(100);
        // written keeps the latest bytes for each characteristic, so turning off after turning on
        // reads back {0}.
        assertArrayEquals(new byte[]{1}, device.written.get(device.power));
        manager.turnSEALEGS(false);
        manager.boatUP(true);
        idle(100);
        assertArrayEquals(new byte[]{0}, device.written.get(device.power));
        assertArrayEquals(new byte[]{1}, device.written.get(device.boat));
        manager.writeNewPassword("258");
        manager.requestMTU(185);
        idle(100);
        // 258 is 1 × 256 + 2, so the low byte 2 comes first, then 1, then two zero bytes.
        assertArrayEquals(new byte[]{2, 1, 0, 0}, device.written.get(FirmwareDevice.PASSWORD));
        assertEquals(185, device.mtu);
    }
}
