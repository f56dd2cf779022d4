package com.quavilio.InteractiveFirmwareUpdate.profile.data;

import no.nordicsemi.android.ble.data.Data;

/**
 * The values written to and read from the device's characteristics.
 */
public class FormatInOutData {
    public static byte[] turnOn() {
        return new byte[]{1};
    }

    public static byte[] turnOff() {
        return new byte[]{0};
    }

    /** The string as a number, in four little-endian bytes, e.g. "258" gives {2,1,0,0}. */
    public static byte[] convertStringToIntBytes(String str) {
        int value = Integer.parseInt(str);
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** The little-endian number that the bytes hold. */
    public static int convertBytesToIntValue(Data data) {
        int value = 0;
        for (int i = data.size() - 1; i >= 0; i--)
            value = (value << 8) | (data.getByte(i) & 0xFF);
        return value;
    }
}
