/*
 * Gives three named status codes their numbers 6, 8 and 11, which getOtapStatus_tag returns.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

/**
 * OTAP status codes that an error notification carries.
 */
public enum otapStatus_tag {
    gOtapStatusUnexpectedCommand_c(6),
    gOtapStatusInvalidCommandLength_c(8),
    gOtapStatusUnexpectedSequenceNumber_c(11);

    private final int status;

    otapStatus_tag(int status) {
        this.status = status;
    }

    public int getOtapStatus_tag() {
        return status;
    }
}
