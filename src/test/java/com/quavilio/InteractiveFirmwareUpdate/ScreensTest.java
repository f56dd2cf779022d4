/*
 * Tests the screen MainActivity shows when Bluetooth is off, location is off or the location
 * permission is missing, and what each screen's button does. Robolectric shadows set adapter,
 * permission and location state and record started activities and permission requests, while
 * broadcasts move the screen without relaunching. scans counts LE scan callbacks so tests can see
 * scanning start and stop, and the last test steps the lifecycle through an ActivityController.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static android.content.Context.LOCATION_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ScreensTest extends AppTest {
    /**
     * Number of scan callbacks registered on the shadow LE scanner: 0 while no scan runs, 1 for
     * one running scan.
     */
    private int scans() {
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size();
    }

    @Test
    public void bluetoothOffAsksToEnableItAndTheAdapterTurningOnShowsTheList() {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = launch();
        assertEquals("Bluetooth off", screen(main));
        main.findViewById(R.id.action_enable_bluetooth).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        idle(0);
        assertEquals("scanner list", screen(main));
        // STATE_OFF alone brings back the Bluetooth-off screen even though the shadow adapter
        // still reports enabled.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals("Bluetooth off", screen(main));
    }

    @Test
    public void locationOffOpensLocationSettings() {
        location(false);
        MainActivity main = launch();
        assertEquals("location off", screen(main));
        main.findViewById(R.id.action_enable_location).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionMissingRequestsItOrOpensTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch();
        assertEquals("permission missing", screen(main));
        ShadowActivity shadow = shadowOf(main);
        main.findViewById(R.id.action_grant_location_permission).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // 1022 is the request code the activity asks with; results are fed back below with the
        // same code.
        assertEquals(1022, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertEquals("scanner list", screen(main));

        // Denied: the scanner refreshes and asks again.
        main.onRequestPermissionsResult(1022, request.requestedPermissions, new int[]{-1});
        // The -1 above is PackageManager.PERMISSION_DENIED, which brings back the permission
        // screen; the 0 further down is PERMISSION_GRANTED.
        assertEquals("permission missing", screen(main));
        main.findViewById(R.id.action_permission_settings).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // No scan runs while the permission is missing; granting it in the shadow and reporting
        // the grant starts exactly one.
        assertEquals(0, scans());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1022, request.requestedPermissions, new int[]{0});
        assertEquals(1, scans());
    }

    @Test
    public void grantWithBluetoothOffShowsTheBluetoothScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = launch();
        // Bluetooth goes off after launch, so the check made at the grant click decides the
        // screen, and Bluetooth off wins over the list.
        shadowOf(adapter).setEnabled(false);
        main.findViewById(R.id.action_grant_location_permission).performClick();
        assertEquals("Bluetooth off", screen(main));
    }

    @Test
    public void stopAndRestartAndTheLocationReceiver() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(1, scans());
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.pause().stop();
        assertEquals(0, scans());
        // Stopping ends the scan and unregisters exactly two receivers; the restart below
        // registers them again, and the provider broadcast after it shows the location receiver is
        // live.
        assertEquals(receivers - 2, shadowOf(app).getRegisteredReceivers().size());

        controller.restart().start().resume();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals("scanner list", screen(main));

        shadowOf((LocationManager) app.getSystemService(LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(0);
        assertEquals("location off", screen(main));
    }
}
