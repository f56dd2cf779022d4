/*
 * Tests the firmware update flow against the FirmwareDevice stub: image files written under the
 * storage root's bleota tree are what the app offers, connect taps the found device and returns
 * that list, and choose and confirm pick an image and accept the prompt. The device records each
 * value the app writes and answers through indications, so tests read its written map, received
 * image and reboot command, and set transferStatus or transferMethod to steer its replies. Idle
 * durations set elapsed time, which is how chunk pacing is checked.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.quavilio.InteractiveFirmwareUpdate.OTAP.Util;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.BLEInterfacing;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import firmwaredevice.FirmwareDevice;
import no.nordicsemi.android.ble.livedata.state.ConnectionState.State;

public class UpdateTest extends AppTest {
    final FirmwareDevice device = ConnectionTest.firmware(false);
    MainActivity main;
    /**
     * Its start picks the first folder under bleota: 'SEA tri' reads bleota/SEA, and a name
     * shorter than that prefix is used whole.
     */
    String name = "SEA tri";

    /** An image whose header holds the version (bytes 14 to 16) and the size (bytes 54 to 57). */
    static byte[] image(int major, int minor, int build, int size) {
        byte[] image = new byte[size];
        // Seeded with the size, so the filler bytes are the same on every run.
        new Random(size).nextBytes(image);
        image[14] = (byte) major;
        image[15] = (byte) minor;
        image[16] = (byte) build;
        // Size little-endian at bytes 54 to 57: 2500 is 0x09C4, stored as C4 09 00 00.
        ByteBuffer.wrap(image, 54, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(size);
        return image;
    }

    void store(String path, byte[] data) throws IOException {
        File file = new File(storage.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /** Launches the app, taps the device and waits for the update list. */
    AlertDialog connect() {
        main = launch();
        found(ConnectionTest.ADDRESS, name, device, -40, null);
        ConnectionTest.tap(main);
        idle(2000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    State state() {
        return new ViewModelProvider(main).get(BLEInterfacing.class).getConnectionState().getValue().getState();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String rows(ListAdapter adapter) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            TextView notes = row.findViewById(R.id.release_notes);
            // Notes show only when visible; the note file '<b>Faster</b>' reads 'Faster', so its
            // HTML is rendered, not shown raw.
            rows.append(text(row, R.id.firmware_version)).append(notes.getVisibility() == View.VISIBLE ? " " + notes.getText() : "").append(';');
        }
        return rows.toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void updateCheckListsTheDeviceFolderNewestFirstAndCancelDisconnects() throws IOException {
        store("bleota/SEA/tri/1.0.3/a.bin", image(2, 1, 9, 300));
        store("bleota/SEA/tri/1.0.3/b.bin", image(2, 2, 1, 300));
        store("bleota/SEA/tri/1.0.3/2.2.1.html", "<b>Faster</b>".getBytes());
        store("bleota/SEA/1.0.3/c.bin", image(3, 0, 1, 300));
        AlertDialog list = connect();
        assertEquals("Current firmware version: v2.1.7\nAvailable firmware updates:", org.robolectric.Shadows.shadowOf(list).getTitle());
        // Versions come from the header bytes, not the file names, and sort newest first; c.bin in
        // the hardware folder is left out because the type folder holds images.
        assertEquals("v2.2.1 Faster;v2.1.9;", rows(list.getListView().getAdapter()));

        list.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertEquals(State.DISCONNECTED, state());
        assertEquals("scanner list", screen(main));
    }

    @Test
    public void withoutImagesInTheTypeFolderTheHardwareFolderIsListed() throws IOException {
        store("bleota/SEA/1.0.3/c.bin", image(3, 0, 1, 300));
        // One byte over 1 MiB: it is missing from the list while c.bin is still listed.
        store("bleota/SEA/1.0.3/big.bin", new byte[1024 * 1024 + 1]);
        assertEquals("v3.0.1;", rows(connect().getListView().getAdapter()));
    }

    @Test
    public void aNameShorterThanThePrefixNamesTheFolderWhole() throws IOException {
        store("bleota/SE/tri/1.0.3/a.bin", image(2, 2, 1, 300));
        name = "SE";
        assertEquals("v2.2.1;", rows(connect().getListView().getAdapter()));
    }

    /** Chooses the stored image in the list; the device then asks for its information. */
    androidx.appcompat.app.AlertDialog choose(byte[] file) throws IOException {
        store("bleota/SEA/tri/1.0.3/a.bin", file);
        AlertDialog list = connect();
        list.getListView().getAdapter().getView(0, null, null).performClick();
        idle(100);
        assertFalse(list.isShowing());
        return MainActivity.firmwareUpdateDialog;
    }

    void confirm(byte[] file) throws IOException {
        choose(file).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static byte[] blockRequest(int start, int size, int chunk) {
        // Same 16-byte layout as the stub's own block requests: command 4, 1 as two bytes, start,
        // length, chunk size, then zeros where the stub puts its transfer method and two zero
        // bytes.
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).putShort((short) 1)
                .putInt(start).putInt(size).putShort((short) chunk).array();
    }

    String latestTitle() {
        return text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle);
    }

    @Test
    public void otapTransferSendsTheImageInTheChunksAskedForThenReboots() throws IOException {
        byte[] file = image(2, 2, 1, 2500);
        androidx.appcompat.app.AlertDialog prompt = choose(file);
        assertEquals("Firmware update", text(prompt, androidx.appcompat.R.id.alertTitle));
        assertEquals(Util.messageFirmwareUpdatePrompt + "2.2.1", text(prompt, android.R.id.message));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(2500, progress.getMax());
        // Byte 1 of a data write is its chunk index within the block: chunk 0 goes out at once,
        // chunk 1 after 30 ms, and progress then reads 100 against a maximum of 2500, the image
        // size.
        assertEquals(0, device.written.get(FirmwareDevice.OTAP_DATA)[1]);
        idle(30);
        assertEquals(1, device.written.get(FirmwareDevice.OTAP_DATA)[1]);
        assertEquals(100, progress.getProgress());
        // The second block's chunks go out 30 ms apart too.
        idle(315);
        // Blocks are 1024 bytes in chunks of 100, so the first block is chunks 0 to 10 (ten of 100
        // bytes, one of 24); at 345 ms the second block is already on its chunk 1.
        assertEquals(1, device.written.get(FirmwareDevice.OTAP_DATA)[1]);
        idle(30);
        assertEquals(2, device.written.get(FirmwareDevice.OTAP_DATA)[1]);
        idle(5000);
        assertArrayEquals(file, device.image);
        // After the last block the stub reports status 0 and the app writes command 9, 1, 0 to the
        // control characteristic, then disconnects.
        assertArrayEquals(new byte[]{9, 1, 0}, device.reboot);
        assertFalse(progress.isShowing());
        assertEquals(Util.titleFirmwareCompletedPrompt, latestTitle());
        assertEquals(State.DISCONNECTED, state());
    }

    @Test
    public void aFailedTransferIsNotCompleted() throws IOException {
        // Makes the stub's completion message {6, 1, 1}; a non-zero status gets the not-completed
        // title, no reboot and a connection left READY.
        device.transferStatus = 1;
        confirm(image(2, 2, 1, 300));
        idle(2000);
        assertEquals(Util.titleFirmwareNotCompletedPrompt, latestTitle());
        assertNull(device.reboot);
        assertEquals(State.READY, state());
    }

    @Test
    public void cancelAtThePromptDisconnects() throws IOException {
        choose(image(2, 2, 1, 300)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(1000);
        assertEquals(State.DISCONNECTED, state());
        // The stub allocates image only on a new image notification (command 1), so null shows
        // none was sent.
        assertNull(device.image);
    }

    @Test
    public void errorNotificationsStopTheSendingAndTheListedStatusesResendTheImageInformation() throws IOException {
        byte[] file = image(2, 2, 1, 2500);
        confirm(file);
        idle(100);
        device.written.clear();
        // Status 3 stops all writes for a second; statuses 6, 8 and 11 each make the app write
        // command 1 again, which the stub answers by asking for block 0, so the image still
        // arrives whole.
        device.indicate(new byte[]{7, 5, 3});
        idle(1000);
        assertTrue(device.written.isEmpty());
        for (int status : new int[]{6, 8, 11}) {
            device.indicate(new byte[]{7, 5, (byte) status});
            idle(0);
            assertEquals(1, device.written.remove(FirmwareDevice.OTAP_CONTROL)[0]);
        }
        idle(5000);
        assertArrayEquals(file, device.image);
    }

    @Test
    public void malformedOrUnservedRequestsSendNothing() throws IOException {
        // With transfer method 1 in the stub's requests the app sends no data; the hand-made
        // requests below (start past the 2500-byte image, chunk size 0, too short, and error or
        // completion without a status) send none either.
        device.transferMethod = 1;
        confirm(image(2, 2, 1, 2500));
        idle(1000);
        device.indicate(blockRequest(5000, 1024, 100));
        device.indicate(blockRequest(0, 1024, 0));
        device.indicate(new byte[]{4, 1, 0, 0});
        device.indicate(new byte[]{7, 5});
        device.indicate(new byte[]{6, 1});
        idle(1000);
        assertNull(device.written.get(FirmwareDevice.OTAP_DATA));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
