/*
 * Pairs a device's reported image version with its command byte and current image id; the
 * constructor stores the version and logs it, and ITBLeOtap fills the other two fields afterwards.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import android.util.Log;

class OtapCommand_NewImageInfoRequest {
    int cmd;
    short currentImageId;
    Otap_imageVersion currentImageVersion;

    public OtapCommand_NewImageInfoRequest(Otap_imageVersion version) {

        currentImageVersion = version;
        Log.e("BLEdbg", "ITBLE-OTAP DEBUG: -->   OtapCommand_NewImageInfoRequest" + currentImageVersion);
    }
}
