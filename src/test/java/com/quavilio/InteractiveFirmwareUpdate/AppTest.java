/*
 * Serves as the base for Robolectric tests. Before each test it grants fine location, enables the
 * shadow Bluetooth adapter and location, and points a storage root system property at a fresh
 * temporary folder. Its helpers launch the app through its splash activity, advance the main
 * looper, name the screen on show and lay out the scanner list. They also make a device appear in
 * scan results, with its GATT connection answered by a FirmwareDevice.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;

import firmwaredevice.FirmwareDevice;

/** The host as a phone with Bluetooth on, location on and the location permission granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    Application app;
    BluetoothAdapter adapter;

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        // Set for each test, so files written under this root are removed along with the
        // TemporaryFolder.
        System.setProperty("firebase.storage.root", storage.getRoot().getPath());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        location(true);
    }

    void location(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    /**
     * Static, so they hold the most recent launch until the next launch replaces them.
     */
    static ActivityController<MainActivity> controller;
    static Activity splash;

    /** Starts the launcher, then the activity it starts, as Android does. */
    static MainActivity launch() {
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Built from the intent the splash activity started, so MainActivity receives whatever
        // that intent carries.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs the tasks already posted to the main looper without moving the clock forward.
        idle(0);
        return controller.get();
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Which of the app's screens shows. */
    static String screen(Activity activity) {
        // Checked in this order, so the first view id found decides the answer when several are
        // present.
        if (activity.findViewById(R.id.recycler_view_ble_devices) != null) return "scanner list";
        if (activity.findViewById(R.id.action_enable_bluetooth) != null) return "Bluetooth off";
        if (activity.findViewById(R.id.action_enable_location) != null) return "location off";
        if (activity.findViewById(R.id.action_grant_location_permission) != null) return "permission missing";
        return "none";
    }

    /** The scanner list, laid out. */
    static RecyclerView list(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view_ble_devices);
        // Measuring and laying out the list makes it bind its rows, so getChildAt can return them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The device as the scanner finds it; when the app connects, the stand-in answers. */
    BluetoothDevice found(String address, String name, FirmwareDevice firmware, int rssi, ScanRecord record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Runs when the app connects over GATT: it offers each of the firmware's services, allows
        // notifications on every characteristic and routes the GATT callback through the firmware
        // object.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            for (BluetoothGattService service : firmware.services) {
                shadowGatt.addDiscoverableService(service);
                service.getCharacteristics().forEach(shadowGatt::allowCharacteristicNotification);
            }
            shadowGatt.setGattCallback(firmware.attach(gatt, shadowGatt.getGattCallback()));
            // Posted rather than called directly, so the connection is reported only when the test
            // idles the main looper.
            new Handler(getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
        });
        // Delivers the result to every scan callback the app has registered; if the app is not
        // scanning, the result goes nowhere.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(1, new ScanResult(device, record, rssi, 0L));
        return device;
    }
}
