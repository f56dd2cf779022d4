// Stand-in for the firmware device (a device is not rebuilt here): the GATT services that the app
// looks for, with their values, and the device's side of OTAP. It wraps the app's
// BluetoothGattCallback on the gatt, so it sees each write and answers through that callback.
package firmwaredevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirmwareDevice extends BluetoothGattCallback {
    public static final UUID MODEL_NAME = UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb");
    public static final UUID OTAP_CONTROL = UUID.fromString("49646561-7346-6c6f-6174-40882af10001");
    public static final UUID OTAP_DATA = UUID.fromString("49646561-7346-6c6f-6174-40882af10002");
    public static final UUID PASSWORD = UUID.fromString("49646561-7346-6c6f-6174-40882af10003");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    public final List<BluetoothGattService> services = new ArrayList<>();
    /** The power and boat characteristics of the tri or twin hardware service. */
    public final UUID power, boat;
    /** The last value the app wrote to each characteristic. */
    public final Map<UUID, byte[]> written = new HashMap<>();
    public int mtu;

    // OTAP: the running image's version and the blocks and chunks the device asks for.
    private static final byte[] CURRENT_VERSION = {1, 0, 0, 0, 0, 0, 0, 0};
    private static final int BLOCK_SIZE = 1024, CHUNK_SIZE = 100;
    /** What the device puts in its block requests and its transfer complete message. */
    public int transferMethod = 0, transferStatus = 0;
    /** The image received, once its size is known, and the reboot command. */
    public byte[] image, reboot;
    private int blockStart, blockLength, blockReceived;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic control;

    public FirmwareDevice(String modelName, byte[] firmwareRevision, byte[] hardwareRevision, boolean twin) {
        BluetoothGattService info = service("0000180A-0000-1000-8000-00805f9b34fb");
        characteristic(info, MODEL_NAME, READ, modelName.getBytes(StandardCharsets.UTF_8));
        characteristic(info, FIRMWARE_REVISION, READ, firmwareRevision);
        characteristic(info, HARDWARE_REVISION, READ, hardwareRevision);

        BluetoothGattService otap = service("49646561-7346-6C6F-6174-40882AF10000");
        control = characteristic(otap, OTAP_CONTROL, WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null);
        characteristic(otap, OTAP_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null);
        characteristic(otap, PASSWORD, READ | WRITE | NOTIFY, new byte[4]);

        String hardware = twin ? "49646561-7346-6C6F-6174-45882DF0000" : "49646561-7346-6C6F-6174-45882BF0000";
        BluetoothGattService hardwareService = service(hardware + "0");
        power = characteristic(hardwareService, UUID.fromString(hardware + "1"), READ | WRITE | NOTIFY, new byte[1]).getUuid();
        boat = characteristic(hardwareService, UUID.fromString(hardware + "2"), READ | WRITE | NOTIFY, new byte[1]).getUuid();
    }

    private BluetoothGattService service(String uuid) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        services.add(service);
        return service;
    }

    private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        c.setValue(value);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** Puts the device between the gatt and the app's callback; give the result to the gatt. */
    public BluetoothGattCallback attach(BluetoothGatt gatt, BluetoothGattCallback app) {
        this.gatt = gatt;
        this.app = app;
        return this;
    }

    /** Sends a value to the app as an indication of the OTAP control characteristic. */
    public void indicate(byte[] value) {
        handler.post(() -> {
            control.setValue(value);
            app.onCharacteristicChanged(gatt, control, value);
        });
    }

    private void requestBlock(int start) {
        blockStart = start;
        blockLength = Math.min(BLOCK_SIZE, image.length - start);
        blockReceived = 0;
        indicate(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).putShort((short) 1)
                .putInt(start).putInt(blockLength).putShort((short) CHUNK_SIZE).put((byte) transferMethod)
                .putShort((short) 0).array());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        byte[] value = c.getValue();
        written.put(c.getUuid(), value);
        app.onCharacteristicWrite(gatt, c, status);
        if (c.getUuid().equals(OTAP_CONTROL) && value[0] == 1) {
            // New image notification: the size is in bytes 11 to 14.
            image = new byte[ByteBuffer.wrap(value, 11, 4).order(ByteOrder.LITTLE_ENDIAN).getInt()];
            requestBlock(0);
        } else if (c.getUuid().equals(OTAP_CONTROL) && value[0] == 9) {
            reboot = value;
        } else if (c.getUuid().equals(OTAP_DATA) && value[0] == 5) {
            int length = value.length - 2;
            System.arraycopy(value, 2, image, blockStart + (value[1] & 0xFF) * CHUNK_SIZE, length);
            blockReceived += length;
            if (blockReceived < blockLength)
                return;
            if (blockStart + blockLength < image.length)
                requestBlock(blockStart + blockLength);
            else
                indicate(new byte[]{6, 1, (byte) transferStatus});
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(gatt, d, status);
        // Indications on the control characteristic: ask for the new image's information.
        if (d.getCharacteristic() == control && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
            indicate(ByteBuffer.allocate(11).put((byte) 2).put((byte) 1).put((byte) 0).put(CURRENT_VERSION).array());
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        this.mtu = mtu;
        app.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(gatt, c, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        app.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }
}
