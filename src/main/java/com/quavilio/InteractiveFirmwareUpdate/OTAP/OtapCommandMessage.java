/*
 * Holds an incoming command's code and size; data's 1000-byte length caps accepted messages.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

class OtapCommandMessage {
    byte cmd;
    int numBytes;
    byte[] data = new byte[1000];
}
