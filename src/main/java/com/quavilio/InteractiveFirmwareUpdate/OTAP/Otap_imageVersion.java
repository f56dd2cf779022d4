/*
 * Eight signed version bytes, filled by ITBLeOtap.imageVersion in declaration order from offsets 0
 * to 7.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import java.io.Serializable;

class Otap_imageVersion implements Serializable {
    byte firmwareMajor;
    byte firmwareMinor;
    byte firmwareBuild;
    byte otapVersion;
    byte hardwareCustomer;
    byte hardwareType;
    byte hardwareRev;
    byte manufactureId;
}
