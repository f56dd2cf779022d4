/*
 * Holds the image id and status byte of a transfer-complete message; status 0 leads to the reboot
 * path.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

class OtapCommand_ImageTransferCompleteCommand {
    int cmd;
    int imageId;
    int status;
}
