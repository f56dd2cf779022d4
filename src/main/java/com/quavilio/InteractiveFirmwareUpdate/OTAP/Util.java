/*
 * Holds fixed English strings, all public static final, for the firmware update dialogs: a title
 * and message for the update prompt, for no update and for an update not completed, a completed
 * title, a message about the restart and disconnect, and a progress text.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

/**
 * Titles and messages of the firmware update dialogs.
 */
public class Util {
    public static final String titleFirmwareUpdatePrompt = "Firmware update";
    // The version to install is appended.
    public static final String messageFirmwareUpdatePrompt = "Install the firmware version ";
    public static final String titleFirmwareNoUpdateTitle = "No firmware update";
    public static final String messageFirmwareNoUpdate = "No firmware update fits this device.";
    public static final String titleFirmwareCompletedPrompt = "Firmware update completed";
    public static final String messageFirmwareDisconnectPrompt = "The device restarts with the new firmware and disconnects.";
    public static final String titleFirmwareNotCompletedPrompt = "Firmware update not completed";
    public static final String messageFirmwareNotCompletedPrompt = "The device did not take the new firmware. Please try again.";
    public static final String messageProgressFirmwareUpdate = "Updating firmware";
}
