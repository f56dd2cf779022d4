/*
 * Tests MainActivity's scanner list under Robolectric with AppTest's launch, found and idle
 * helpers, reading each shown row back as 'name address rssi;'. One test checks that a repeated
 * address updates its row, that the UUID and nearby filter menu items hide rows and keep filtering
 * later results, and that pull to refresh clears the list until new results arrive.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.ScanRecord;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quavilio.InteractiveFirmwareUpdate.profile.MainBLEManager;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class ScannerTest extends AppTest {
    /** An advertisement that lists one 128-bit service UUID. */
    static ScanRecord advertising(UUID service) {
        // One AD structure of 18 bytes: length 17 (type plus 16 UUID bytes), type 7 (complete list
        // of 128-bit service UUIDs), then the UUID little-endian, low 64 bits first, as Bluetooth
        // LE sends it.
        return ScanRecord.parseFromBytes(ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array());
    }

    private static String rows(MainActivity main) {
        RecyclerView list = list(main);
        StringBuilder rows = new StringBuilder();
        // Walks the RecyclerView's attached child views, not its adapter, so only rows that have
        // been laid out are reported.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.device_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.device_address)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.rssi)).getText()).append(';');
        }
        return rows.toString();
    }

    @Test
    public void foundDevicesAreListedRefreshedAndFiltered() throws Exception {
        MainActivity main = launch();
        found("00:11:22:33:44:01", "SEA one", null, -40, advertising(MainBLEManager.SERVICE_ID_OTAP));
        found("00:11:22:33:44:02", "Other", null, -80, null);
        // Same address at -45: one row remains for it, and that row shows -45.
        found("00:11:22:33:44:01", "SEA one", null, -45, advertising(MainBLEManager.SERVICE_ID_OTAP));
        idle(0);
        assertEquals("SEA one 00:11:22:33:44:01 -45 dBm;Other 00:11:22:33:44:02 -80 dBm;", rows(main));

        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.filter_uuid).isChecked());
        main.onOptionsItemSelected(menu.findItem(R.id.filter_uuid));
        assertTrue(menu.findItem(R.id.filter_uuid).isChecked());
        assertEquals("SEA one 00:11:22:33:44:01 -45 dBm;", rows(main));
        main.onOptionsItemSelected(menu.findItem(R.id.filter_uuid));
        // UUID filter off, nearby on: Other at -80 stays hidden while Near at -50 is listed.
        main.onOptionsItemSelected(menu.findItem(R.id.filter_nearby));
        assertEquals("SEA one 00:11:22:33:44:01 -45 dBm;", rows(main));
        found("00:11:22:33:44:03", "Near", null, -50, null);
        assertEquals("SEA one 00:11:22:33:44:01 -45 dBm;Near 00:11:22:33:44:03 -50 dBm;", rows(main));
        main.onOptionsItemSelected(menu.findItem(R.id.filter_nearby));

        // Pull to refresh: the list empties and the scan starts again.
        SwipeRefreshLayout refresh = main.findViewById(R.id.ble_refresh_container);
        // SwipeRefreshLayout keeps its listener in the private mListener field, so reflection
        // calls onRefresh directly in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertEquals("", rows(main));
        found("00:11:22:33:44:02", "Other", null, -70, null);
        assertEquals("Other 00:11:22:33:44:02 -70 dBm;", rows(main));
    }
}
