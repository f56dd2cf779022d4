/*
 * Groups image file header fields; the code in this package fills only imageVersion, through the
 * one-argument constructor, and companyID, set to 0.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import java.io.Serializable;

class OtapFileHeader implements Serializable {
    int fileId;
    short headerVersion;
    short headerLength;
    short headerFieldControl;
    short companyID;
    short imageId;
    Otap_imageVersion imageVersion;

    OtapFileHeader() {

    }

    OtapFileHeader(Otap_imageVersion version) {
        imageVersion = version;
    }
}
