/*
 * Runs Robolectric tests of the smaller helpers. The preference wrapper round-trips values and
 * returns "DNF" for a missing string. The version sort puts keys in descending string order, and
 * the hex formatter joins bytes with dashes. The dialog caller keeps a single firmware dialog and
 * closes an alert by itself after at least two seconds. The internet check follows the active
 * network. The view binding wires four buttons to their permission and settings actions and can be
 * unbound only once.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.quavilio.InteractiveFirmwareUpdate.OTAP.DialogCaller;
import com.quavilio.InteractiveFirmwareUpdate.OTAP.SavePref;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class HelpersTest extends AppTest {
    @Test
    public void savePrefStoresInTheAppPreferences() {
        // Constructed before the static calls, which then store into the app's preferences, as the
        // last check shows.
        new SavePref(app);
        SavePref.setInt("count", 3);
        SavePref.setBool("paired", true);
        SavePref.setStr("name", "SEA");
        assertEquals(3, SavePref.getInt("count"));
        assertTrue(SavePref.getBool("paired"));
        assertEquals("SEA", SavePref.getStr("name"));
        // A key that was never stored reads back as "DNF", not as null.
        assertEquals("DNF", SavePref.getStr("missing"));
        // Reads the preferences file named by SavePref.PREFS_NAME directly, to show that the value
        // landed there.
        assertEquals(3, app.getSharedPreferences(SavePref.PREFS_NAME, 0).getInt("count", 0));
    }

    @Test
    public void taskFunctionsSortListAndFormat() {
        HashMap<String, byte[]> files = new HashMap<>();
        byte[] a = {1}, b = {2}, c = {3};
        // In string order "1.10.0" comes before "1.2.3", because the character '1' sorts below '2'
        // at the third place; descending string order therefore gives 2.0.1, 1.2.3, 1.10.0.
        files.put("1.10.0", a);
        files.put("2.0.1", b);
        files.put("1.2.3", c);
        String[] names = com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction.transformMapToStringArray(
                com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction.sortByKey(files));
        assertArrayEquals(new String[]{"2.0.1", "1.2.3", "1.10.0"}, names);
        // otafileArrayStream takes no arguments and yields the files in the order of the sorted
        // keys: b, c, a.
        assertEquals(Arrays.asList(b, c, a), com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction.otafileArrayStream());
        // Without an import this name resolves to a TaskFunction in the test's own package; it
        // must give the same results as the OTAP class.
        names = TaskFunction.transformMapToStringArray(TaskFunction.sortByKey(files));
        assertArrayEquals(new String[]{"2.0.1", "1.2.3", "1.10.0"}, names);
        assertEquals(Arrays.asList(b, c, a), TaskFunction.otafileArrayStream());

        // A characteristic with no value and one with an empty value both format as ""; the bytes
        // 0x0A and 0xFF format as upper-case two-digit hex joined by a dash, "0A-FF".
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        assertEquals("", new TaskFunction().characteristicToHexString(characteristic));
        assertEquals("", new com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction().characteristicToHexString(characteristic));
        characteristic.setValue(new byte[0]);
        assertEquals("", new TaskFunction().characteristicToHexString(characteristic));
        assertEquals("", new com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction().characteristicToHexString(characteristic));
        characteristic.setValue(new byte[]{0x0A, (byte) 0xFF});
        assertEquals("0A-FF", new TaskFunction().characteristicToHexString(characteristic));
        assertEquals("0A-FF", new com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction().characteristicToHexString(characteristic));
    }

    @Test
    public void dialogCallerShowsOneFirmwareDialogAndClosesIt() throws InterruptedException {
        MainActivity main = launch();
        DialogCaller.showDialog(main, "Firmware update", "first", null, null);
        AlertDialog first = MainActivity.firmwareUpdateDialog;
        assertTrue(first.isShowing());
        // A second call while a dialog is open keeps the first dialog in the static field.
        DialogCaller.showDialog(main, "Firmware update", "second", null, null);
        assertSame(first, MainActivity.firmwareUpdateDialog);
        // Closing dismisses the dialog and sets the static field back to null.
        DialogCaller.closeFirmwareDialogIfOpen(main);
        assertFalse(first.isShowing());
        assertNull(MainActivity.firmwareUpdateDialog);

        DialogCaller.showAutomaticCloseAlert(main, "Done", "closes itself");
        long shown = System.currentTimeMillis();
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        // Waits in real time, sleeping 50 ms and idling the looper on each pass, and gives up
        // after ten seconds.
        while (alert.isShowing() && System.currentTimeMillis() - shown < 10000) {
            Thread.sleep(50);
            idle(0);
        }
        assertFalse(alert.isShowing());
        // At least two seconds of wall-clock time must pass before the alert closes.
        assertTrue(System.currentTimeMillis() - shown >= 2000);
    }

    @Test
    public void internetIsAvailableOnlyWithAConnectedNetwork() {
        MainActivity main = launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network counts as internet; with no active network the check returns
        // false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(main.isInternetAvailable());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(main.isInternetAvailable());
    }

    @Test
    public void viewBindingWiresTheFourButtonsAndUnbinds() {
        MainActivity main = launch();
        LinearLayout source = new LinearLayout(main);
        // The three info layouts hold between them the four buttons the binding looks up.
        for (int layout : new int[]{R.layout.info_no_permission, R.layout.info_no_devices, R.layout.info_no_bluetooth})
            source.addView(View.inflate(main, layout, null));
        // The binding finds its views in source, not in the activity's content view.
        MainActivity_ViewBinding binding = new MainActivity_ViewBinding(main, source);
        assertSame(source.findViewById(R.id.action_grant_location_permission), main.grantPermissionButton);
        assertSame(source.findViewById(R.id.action_permission_settings), main.permissionSettingsButton);

        main.grantPermissionButton.performClick();
        // The grant button asks for the permission with request code 1022.
        assertEquals(1022, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] actions = {Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS, BluetoothAdapter.ACTION_REQUEST_ENABLE};
        int[] ids = {R.id.action_permission_settings, R.id.action_enable_location, R.id.action_enable_bluetooth};
        for (int i = 0; i < ids.length; i++) {
            // Idles before each click so that work posted by the previous click has already run.
            idle(0);
            source.findViewById(ids[i]).performClick();
            assertEquals(actions[i], shadowOf(main).getNextStartedActivity().getAction());
        }

        // Unbinding sets the bound fields to null; a second unbind throws IllegalStateException.
        binding.unbind();
        assertNull(main.grantPermissionButton);
        assertNull(main.permissionSettingsButton);
        assertThrows(IllegalStateException.class, binding::unbind);
    }
}
