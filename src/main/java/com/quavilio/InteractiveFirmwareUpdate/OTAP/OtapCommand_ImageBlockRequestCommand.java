/*
 * Fields of an image block request, decoded little-endian from bytes 1 to 14 of the message.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

class OtapCommand_ImageBlockRequestCommand {
    byte cmd;
    short imageId;
    int startPosition;
    int blockSize;
    short chunkSize;
    byte transferMethod;
    short L2capChannelOrPsm;
}
