/*
 * Holds a command code and an image id for a reboot request.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

class OtapCommand_RebootWithNewImageCommand {
    int cmd;
    int imageId;
}
