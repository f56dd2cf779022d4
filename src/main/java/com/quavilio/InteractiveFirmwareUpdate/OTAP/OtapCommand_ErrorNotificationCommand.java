/*
 * Holds the command id and error status decoded from message bytes 1 and 2.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

class OtapCommand_ErrorNotificationCommand {
    int cmd;
    int cmdId;
    int errorStatus;
}
