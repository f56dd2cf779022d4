/*
 * Manages a Bluetooth LE link, through the Nordic BLE library, to a device with a Device
 * Information service, an OTAP service and one of two hardware services. After service discovery,
 * isRequiredServiceSupported looks up each known service and its characteristics by UUID and
 * stores them in serviceGATTPair. initialize then walks that list by position: it reads device
 * info into LiveData, sets up password and hardware notifications, and records the device type in
 * MainActivity. The public write, read and MTU methods index the same list later, so they must
 * only run after discovery has built it. Responses come back through shared callback objects, and
 * some of these post raw bytes to LiveData that the getters expose.
 */
package com.quavilio.InteractiveFirmwareUpdate.profile;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.quavilio.InteractiveFirmwareUpdate.MainActivity;
import com.quavilio.InteractiveFirmwareUpdate.profile.callback.bleCharDataCallback;
import com.quavilio.InteractiveFirmwareUpdate.profile.data.FormatInOutData;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.livedata.ObservableBleManager;
import no.nordicsemi.android.ble.PhyRequest;
import no.nordicsemi.android.ble.ReadRequest;
import no.nordicsemi.android.ble.BleManager;

import java.util.ArrayList;
import java.util.UUID;

import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.LogSession;
import no.nordicsemi.android.log.Logger;

/**
 * Lint's runtime Bluetooth permission check is suppressed for the whole class, so the permission
 * must already be granted before any of these GATT calls run.
 */
@SuppressLint("MissingPermission")
public class MainBLEManager extends ObservableBleManager {

    public static final UUID SL_Tri_UUID = UUID.fromString("49646561-7346-6C6F-6174-45882BF00000");
    public static final UUID SERVICE_ID_OTAP = UUID.fromString("49646561-7346-6C6F-6174-40882AF10000");
    /**
     * Positions of services in serviceGATTPair once the device is supported; slot 2 holds
     * whichever hardware service, tri or twin, was found first.
     */
    final int deviceInfoServiceID = 0;
    final int otapServiceID = 1;
    final int hardwareServiceID = 2;
    /**
     * Positions within deviceInfoUUID, and so within the characteristic list built from it for the
     * Device Information service.
     */
    final int ManufacturerNameId = 0;
    final int ModelNameString = 1;
    final int SerialNumberId = 2;
    final int FirmwareVersion = 3;
    final int HardwareRevId = 4;
    /**
     * Positions within otapUUID, and so within the OTAP characteristic list.
     */
    final int CHARACTERISTIC_CONTROL_NO_ACK = 0;
    final int CHARACTERISTIC_DATA_ACK = 1;
    final int DefaultPasswordChar = 3;
    final int passwordChar = 2;
    /**
     * Positions within SL_TRI_UUID and SL_TWIN_UUID, which share the same layout.
     */
    final int powerOn = 0;
    final int boatUp = 1;
    final int boatDown = 2;
    /**
     * Null until isRequiredServiceSupported runs, and replaced on each discovery. Absent services
     * are not added, so a service's position depends on which services exist. Each characteristic
     * list keeps one slot per UUID, with null for a missing characteristic.
     */
    ArrayList<Pair<BluetoothGattService, ArrayList<BluetoothGattCharacteristic>>> serviceGATTPair;
    // Client characteristics.
    public BluetoothGattCharacteristic controlChar, dataChar;
    private LogSession logSession;
    /**
     * Set by isRequiredServiceSupported and read by shouldClearCacheWhenDisconnected.
     */
    private boolean supported;
    /**
     * Log lines from this class share MainActivity's tag.
     */
    private String TAG = MainActivity.class.getName();
    /**
     * This order is the search order in isRequiredServiceSupported: index 0 is the standard Device
     * Information service, 1 is OTAP, and 2 and 3 are the two hardware services. initialize
     * compares against index 2 to tell tri from twin.
     */
    public UUID[] deviceServiceUUIDs = {UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb"), SERVICE_ID_OTAP, SL_Tri_UUID , UUID.fromString("49646561-7346-6C6F-6174-45882DF00000")};

    public UUID[] deviceInfoUUID = {
            UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb"), //manufacturer name string
            UUID.fromString("00002A24-0000-1000-8000-00805f9b34fb"), //model number string
            UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb"), //serial number string
            UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb"), //firmware revision
            UUID.fromString("00002A27-0000-1000-8000-00805f9b34fb")//harware revision
    };

    public UUID[] otapUUID = {
            UUID.fromString("49646561-7346-6c6f-6174-40882af10001"), // control char
            UUID.fromString("49646561-7346-6c6f-6174-40882af10002"), //data char
            UUID.fromString("49646561-7346-6C6F-6174-40882AF10003"), // password char
            UUID.fromString("49646561-7346-6C6F-6174-40882AF10004")
    };

    /**
     * Every UUID here is looked up during discovery, but initialize and the write methods use only
     * positions 0 and 1.
     */
    public UUID[] SL_TRI_UUID = {
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00001"),  // Power
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00002"),  // Boat
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00003"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00004"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00005"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00006"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00007"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00008"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00009"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF0000a"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF0000b"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF0000c"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF0000d"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF0000e"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF0000f"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00018"),
            UUID.fromString("49646561-7346-6C6f-6174-45882BF00011")
    };

    /**
     * Uses the same layout as SL_TRI_UUID, so the same positions work whichever hardware service
     * the device has.
     */
    public UUID[] SL_TWIN_UUID = {
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00001"),  // Power
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00002"),  // Boat
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00003"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00004"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00005"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00006"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00007"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00008"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00009"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF0000a"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF0000b"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF0000c"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF0000d"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF0000e"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF0000f"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00018"),
            UUID.fromString("49646561-7346-6C6f-6174-45882DF00011")
    };
    private final MutableLiveData<Boolean> ledState = new MutableLiveData<>();
    /**
     * Holds the latest raw bytes posted by the generic callback, from the OTAP control
     * characteristic's writes and indications.
     */
    private final MutableLiveData<byte[]> indicateData = new MutableLiveData<>();
    /**
     * Filled by the Device Information reads that initialize enqueues; each holds raw bytes
     * exactly as read.
     */
    private final MutableLiveData<byte[]> hardWareRev = new MutableLiveData<>();
    private final MutableLiveData<byte[]> modelNameStr = new MutableLiveData<>();
    private final MutableLiveData<byte[]> firmWareRev = new MutableLiveData<>();

    public MainBLEManager(@NonNull final Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected BleManager.BleManagerGattCallback getGattCallback() {
        // The library drives discovery and setup through this object: isRequiredServiceSupported
        // first, then initialize.
        return new MainBLEManagerGattCallback();
    }

    /**
     * Sets the log session to be used for low level logging.
     *
     * @param session the log session
     */
    public void setLogger(final LogSession session) {
        // log() uses this session for every library message, so it should be set before
        // connecting.
        this.logSession = session;
    }

    public void sendOTAPControlData(byte[] controlData) // sends controlData to write characteristic
    {
        // Slot 0 of the OTAP list is the control characteristic. This check covers only a missing
        // characteristic; serviceGATTPair itself must already be built, or the get calls throw.
        if (serviceGATTPair.get(1).second.get(0) == null) {
            return;
        } else {
            serviceGATTPair.get(1).second.get(0).setValue(controlData);
            // Default write type means a write with response, unlike the data characteristic's
            // writes.
            serviceGATTPair.get(1).second.get(0).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            final WriteRequest request = writeCharacteristic(serviceGATTPair.get(1).second.get(0), controlData);
            request.with(generic);
            request.enqueue();
        }
    }

    public void otapWriteData(byte[] data) // sends data to the write characteristic
    {
        // Slot 1 of the OTAP list is the data characteristic.
        if (serviceGATTPair.get(1).second.get(1) == null) {
            return;
        } else {
            // Writes without response let chunks go out without waiting for a per-write
            // acknowledgement from the device.
            serviceGATTPair.get(1).second.get(1).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            final WriteRequest request = writeCharacteristic(serviceGATTPair.get(1).second.get(1), data);
            // split() breaks the payload into MTU-3 byte packets. If the 256 MTU from initialize
            // is granted, a 600-byte payload goes out as 253, 253 and 94 bytes.
            request.split();
            request.enqueue();
        }
    }

    public void readOTAPControlData() // reads from the OtapControl char
    {
        // register the indication callback for the control char
        setIndicationCallback(serviceGATTPair.get(1).second.get(0)).with(generic);

        // The callback is registered on the line above before indications are turned on, so the
        // first indication already has a handler and reaches indicateData.
        enableIndications(serviceGATTPair.get(1).second.get(0)).enqueue();
    }

    //Power
    public void turnSEALEGS(boolean val) {
        // Slot 2 is the hardware service and its slot 0 is the power characteristic, for tri and
        // twin alike.
        if (serviceGATTPair.get(2).second.get(0) == null) {
            Log.e("TAG", " POWER ON NULL");
            return;
        } else {
            // FormatInOutData builds the on or off payload; the boolean only chooses between them.
            final WriteRequest request = writeCharacteristic(serviceGATTPair.get(2).second.get(0), val ? FormatInOutData.turnOn() : FormatInOutData.turnOff());
            request.enqueue();
        }
    }

    public void requestMTU(int MTU)
    {
        Log.e("t t t t"," We have set the MTU to " + MTU);

        // This can renegotiate the MTU after the 256 requested in initialize, which changes the
        // chunk size otapWriteData splits to.
        requestMtu(MTU).enqueue();
    }

    public void boatUP(boolean val) // true to enable, false to disable
    {
        // boatUp is position 1, the second UUID of the tri or twin list.
        if (serviceGATTPair.get(2).second.get(boatUp) == null) //boat up
        {
            Log.e("TAG", " BOAT UP NULL");
            return;
        } else {

            Log.e("TAG", "the value  h h h h h h h h is " + serviceGATTPair.get(1).second.get(0).toString());
            final WriteRequest request = writeCharacteristic(serviceGATTPair.get(2).second.get(boatUp), val ? FormatInOutData.turnOn() : FormatInOutData.turnOff());
            request.with(boatUpCallback);
            request.enqueue();

        }
    }

    public void writeNewPassword(String str) {
        // passwordChar is position 2, the third OTAP UUID, the same characteristic initialize
        // subscribes to.
        if (serviceGATTPair.get(1).second.get(passwordChar) == null)
        {
            Log.e("TAG", " POWER ON NULL");
            return;
        } else {
            // FormatInOutData.convertStringToIntBytes turns the string into the bytes that are
            // written.
            final WriteRequest request = writeCharacteristic(serviceGATTPair.get(1).second.get(passwordChar), FormatInOutData.convertStringToIntBytes(str));
            request.with(passwordCharCallback);
            request.enqueue();

        }
    }

    public final LiveData<Boolean> getLedState() {
        return ledState;
    }

    public final LiveData<byte[]> getIndicateState() {
        return indicateData;
    }

    public final LiveData<byte[]> getModelNameString() {
        return modelNameStr;
    }

    public final LiveData<byte[]> getFirmWareRev() {
        return firmWareRev;
    }

    public final LiveData<byte[]> getHardwareRev() {
        return hardWareRev;
    }


//************** ON CALLBACK INSTANCES ******************

    private final bleCharDataCallback passwordCharCallback = new bleCharDataCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            // Shared by the password write, the password read and password notifications, so every
            // response from that characteristic only reaches this log line.
            Log.e(TAG, "INSIDE CHAR CALLBACK - PASSWORD, DATA RECEIVED --> " + FormatInOutData.convertBytesToIntValue(data));

        }
    };

    private final bleCharDataCallback generic = new bleCharDataCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {
            Log.e("TESTING-TAG", " we have received a callback from this notification");
            // Shared by control-characteristic writes and indications; each response replaces the
            // value in indicateData.
            indicateData.setValue(data.getValue());
        }
    };

    private final bleCharDataCallback boatUpCallback = new bleCharDataCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {

        }
    };

    /**
     * Attached in initialize to both the read and the notifications of the power characteristic.
     */
    private final bleCharDataCallback powerOnCallback = new bleCharDataCallback() {
        @Override
        public void onDataReceived(@NonNull BluetoothDevice device, @NonNull Data data) {

        }
    };


    @Override
    public void log(int priority, @NonNull String message) {
        // Maps the Android log priority to the logger's level and writes to the session from
        // setLogger.
        Logger.log(logSession, LogContract.Log.Level.fromPriority(priority), message);
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // When the required services were not found, the cached GATT table is dropped on
        // disconnect, so the next connection discovers services afresh.
        return !supported;
    }

    private class MainBLEManagerGattCallback extends BleManager.BleManagerGattCallback {

        @Override
        protected void initialize() {
            // The atomic queue runs the MTU and PHY requests back to back with nothing in between.
            // A failure of either is only logged and does not stop setup. The requests the loop
            // below enqueues wait behind this queue.
            beginAtomicRequestQueue()
                    .add(requestMtu(256)
                            .with((device, mtu) -> log(Log.INFO, "MTU set to " + mtu))
                            .fail((device, status) -> log(Log.WARN, "Requested MTU not supported: " + status)))
                    .add(setPreferredPhy(PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_LE_2M_MASK, PhyRequest.PHY_OPTION_NO_PREFERRED)
                            .fail((device, status) -> log(Log.WARN, "Requested PHY not supported: " + status)))
                    .done(device -> log(Log.INFO, "Target initialized"))
                    .enqueue();

            // i starts at -1 so the increment at the top of each pass makes it equal the pair's
            // position in serviceGATTPair.
            int i = -1;
            for (Pair<BluetoothGattService, ArrayList<BluetoothGattCharacteristic>> pair : serviceGATTPair) {
                i++;
                Log.e(TAG, "~~~~~~~~~~ ~~~~~~~~~ THE SERVICE ID OF CONNECTED DEVICE IS: " + pair.first.getUuid());

                // j matches the position in the UUID array the list was built from, which is why
                // the switches compare j with the index constants.
                for (int j = 0; j < pair.second.size(); j++) {
                    BluetoothGattCharacteristic gatChar = pair.second.get(j);

                    if (gatChar == null) {
                        continue;
                    } else {
                        // ok we have an UUID for the Service and we got a characteristic UUID as well

                        // time to read and do the logic depending on the characteristic
                        switch (i) {
                            // Only the model, firmware and hardware revision strings are read;
                            // manufacturer and serial number fall to default and are skipped.
                            case deviceInfoServiceID: { // Device information, this one is static and we can do reads
                                final ReadRequest readRequest;
                                switch (j) {
                                    case ModelNameString:
                                        // READ THE MODEL NUMBER STRING
                                        readRequest = readCharacteristic(gatChar);
                                        readRequest.with((device, data) -> modelNameStr.setValue(data.getValue()));
                                        break;
                                    case HardwareRevId:
                                        readRequest = readCharacteristic(gatChar);
                                        readRequest.with((device, data) -> hardWareRev.setValue(data.getValue()));
                                        break;
                                    case FirmwareVersion:
                                        // READ THE FIRMWARE STRING
                                        readRequest = readCharacteristic(gatChar);
                                        readRequest.with((device, data) -> firmWareRev.setValue(data.getValue()));
                                        break;
                                    default:
                                        // In a switch nested inside a for, continue moves to the
                                        // next characteristic. This skips readRequest.enqueue(), which
                                        // would otherwise run on an unassigned request.
                                        continue; //skip the rest of the cases
                                }
                                // Read singular values and then continue the loop
                                readRequest.enqueue();
                                // This break leaves the outer switch, and the for loop moves on to
                                // the next characteristic.
                                break;
                            }
                            // The control and data characteristics are only stored here;
                            // readOTAPControlData later subscribes to control indications, and the
                            // write methods reach both through serviceGATTPair.
                            case otapServiceID: { // OTAP service

                                switch (j) {
                                    case CHARACTERISTIC_CONTROL_NO_ACK:
                                        // save up the control char
                                        controlChar = gatChar;
                                        break;
                                    case CHARACTERISTIC_DATA_ACK:
                                        // save up the dataChar
                                        dataChar = gatChar;
                                        break;
                                    // Register the callback, read the current value, then enable
                                    // notifications: in this order the initial read and every
                                    // later notification both go through passwordCharCallback.
                                    case passwordChar:
                                        // Configure Notification for the password char
                                        setNotificationCallback(gatChar).with(passwordCharCallback);

                                        //read the value of the characteristic
                                        final ReadRequest boatRead = readCharacteristic(gatChar);
                                        boatRead.with(passwordCharCallback);
                                        boatRead.enqueue();

                                        // enable notification for the client password char
                                        final WriteRequest passwordEnable = enableNotifications(gatChar);
                                        passwordEnable.enqueue();

                                        break;
                                    default:
                                        continue; // next for
                                }
                                break;
                            }
                            // Slot 2 holds the tri service when it exists, otherwise the twin
                            // service.
                            case hardwareServiceID: { // Power on / off and boat

                                switch (j) {

                                    case powerOn: {
                                        Log.e(TAG, "uuid[2] = " + pair.first.getUuid());
                                        // Compares the service's UUID with deviceServiceUUIDs[2],
                                        // the tri service. The tri service gives "tri", and the
                                        // twin service gives "twin".
                                        MainActivity.deviceType = (pair.first.getUuid().equals(deviceServiceUUIDs[2]) ? "tri": "twin");
                                        // Configure Notification for the character
                                        setNotificationCallback(gatChar).with(powerOnCallback);

                                        //read the value of the characteristic
                                        final ReadRequest powerOnRead = readCharacteristic(gatChar);
                                        powerOnRead.with(powerOnCallback);
                                        powerOnRead.enqueue();

                                        // enable notification for the client parms
                                        final WriteRequest powerOnRequest = enableNotifications(gatChar);
                                        powerOnRequest.enqueue();
                                        break;
                                    }

                                    // Same register, read, enable order as the power
                                    // characteristic, with boatUpCallback receiving both the read
                                    // and notifications.
                                    case boatUp://boat up
                                    {
                                        // Configure Notification for the character
                                        setNotificationCallback(gatChar).with(boatUpCallback);

                                        //read the value of the characteristic
                                        final ReadRequest boatRead = readCharacteristic(gatChar);
                                        boatRead.with(boatUpCallback);
                                        boatRead.enqueue();

                                        // enable notification for the client parms
                                        final WriteRequest boatEnable = enableNotifications(gatChar);
                                        boatEnable.enqueue();
                                        break;
                                    }
                                    default:
                                        continue; // next for

                                }
                                break;

                            }
                            // Position 3 exists only when both tri and twin services are present;
                            // that second hardware service gets no setup.
                            default: {
                                continue; // continues the loop
                            }
                        }
                    }
                }
            }
        }

        @Override
        public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

            // The order added here fixes each found service's position in serviceGATTPair.
            ArrayList<Pair<UUID, UUID[]>> list = new ArrayList();
            list.add(new Pair<>(deviceServiceUUIDs[0], deviceInfoUUID));
            list.add(new Pair<>(deviceServiceUUIDs[1], otapUUID));
            list.add(new Pair<>(deviceServiceUUIDs[2], SL_TRI_UUID));
            list.add(new Pair<>(deviceServiceUUIDs[3], SL_TWIN_UUID));

            // Reset on every discovery, so a device with none of the listed services ends as
            // unsupported.
            supported = false;
            BluetoothGattService tmpService = null;

            serviceGATTPair = new ArrayList<>();
            for (Pair<UUID, UUID[]> uuids : list) {
                tmpService = gatt.getService(uuids.first);

                // getService returns null for a service the device lacks, and that service is left
                // out of serviceGATTPair.
                if (tmpService != null) {

                    final Pair<BluetoothGattService, ArrayList<BluetoothGattCharacteristic>> pairs =
                            new Pair<>(tmpService, new ArrayList<>());
                    // now lets add the characteristics
                    for (UUID uuid : uuids.second) {
                        // A missing characteristic is still added as null so later positions stay
                        // aligned. For example, an OTAP service without its third UUID gives
                        // [control, data, null, fourth], and initialize skips the null at
                        // passwordChar.
                        BluetoothGattCharacteristic tmpChar = tmpService.getCharacteristic(uuid);
                        pairs.second.add(tmpChar);
                    }

                    serviceGATTPair.add(pairs);

                    // Supported once device information and OTAP are found and a hardware
                    // service follows them at index 2, the positions that the callers index.
                    supported = (gatt.getService(deviceServiceUUIDs[0]) != null && gatt.getService(deviceServiceUUIDs[1]) != null && serviceGATTPair.size() > hardwareServiceID);
                }
            }
            // Example: Device Information, OTAP and twin give three pairs and true. Device
            // Information and OTAP alone give two pairs and false, and the library then treats the
            // device as not supported.
            return supported;
        }

        /**
         * Nothing is cleared here; serviceGATTPair is rebuilt at the next discovery.
         */
        @Override
        protected void onDeviceDisconnected() {
        }

        /**
         * As with disconnect, stored characteristics stay as they are until the next
         * isRequiredServiceSupported call replaces the list.
         */
        @Override
        protected void onServicesInvalidated() {
        }
    }
}
