package com.quavilio.InteractiveFirmwareUpdate.OTAP;

/**
 * OTAP command ids, the first byte of each message.
 */
public enum otapCommand_t {
    otapCommand_newImageNotification(1),
    otapCommand_newImageInfoRequest(2),
    otapCommand_imageBlockRequest(4),
    otapCommand_imageChunk(5),
    otapCommand_imageTransferComplete(6),
    otapCommand_errorNotification(7),
    // Not an OTAP protocol command: the next free id.
    otapCommand_rebootWithNewImage(9);

    private final int cmd;

    otapCommand_t(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }
}
