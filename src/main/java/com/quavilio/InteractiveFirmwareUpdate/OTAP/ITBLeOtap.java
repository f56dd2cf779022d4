/*
 * Sends a firmware image, held in the static array in, to a BLE device using OTAP commands.
 * otapDataReceived acts on each incoming message by its first byte. A new-image-info request reads
 * the device's version and prompts the user, whose acceptance lets sendImageInformation announce
 * version and size. An image block request is cut by getArray into imageBlock and streamed by
 * mStatusChecker on mHandlerRepeat. An error notification stops streaming and may re-announce the
 * image, and a transfer-complete with status 0 sends a reboot command and disconnects. The image,
 * chunk list, send index, progress HUD and Activity are static, so every instance shares them.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavilio.InteractiveFirmwareUpdate.MainActivity;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.BLEInterfacing;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ITBLeOtap {

    private static final String TAG = ITBLeOtap.class.getName();
    /**
     * Chunks of the most recently requested block, rebuilt by getArray on each request; a chunk's
     * position in this list is the sequence byte that sendDataChunk puts in byte 1.
     */
    static List<byte[]> imageBlock = new ArrayList<>();
    /**
     * Index of the next chunk mStatusChecker sends; sendRequestedBlock resets it to 0 for each
     * block.
     */
    static Integer arrayIndex = 0;
    /**
     * Block start and chunk size from the latest request; mStatusChecker derives the progress
     * position from them.
     */
    static int otaBlockStartPosition = 0;
    static int otaChunkSize = 0;
    /**
     * Image size from header bytes 54 to 57, set by sendImageInformation; startProgress uses it as
     * the bar's maximum, so it has to be set before the HUD is created.
     */
    static int fileSize = 0;
    String updateVersion;

    /**
     * Shared by every instance for dialogs, the HUD and unbinding; each constructor call replaces
     * it.
     */
    public static Activity context;

    /**
     * Whole firmware image; this class reads it but never assigns it, so it has to be filled
     * before any header or block is read.
     */
    public static byte[] in;

    public ServiceConnection otapServiceConnection;

    private BLEInterfacing viewModel;

    private static int mInterval = 30; // mS Intervall between each data packet
    /**
     * The no-argument Handler binds to the Looper of the thread that initialises this class, and
     * every chunk repost runs there.
     */
    private static Handler mHandlerRepeat = new Handler();

    public boolean afterReboot;
    public boolean returnValue;
    public BluetoothDevice device;
    private static KProgressHUD hud;
    private MainActivity mainActivity;

    public ITBLeOtap(Activity newContext, BLEInterfacing viewModel) {
        context = newContext;
        this.viewModel = viewModel;
    }

    /**
     * Masks a signed byte to 0..255, e.g. (byte) 0xF4, which is -12, becomes 244.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads four bytes little-endian, e.g. 00 10 02 00 gives 0x00021000 = 135168; a set top bit in
     * byte 3 makes the result negative.
     */
    private static int convertTofileSize(byte[] arr_data) {
        int n = 0;

        n += (unsignedToBytes(arr_data[3]) << 24);
        n += (unsignedToBytes(arr_data[2]) << 16);
        n += (unsignedToBytes(arr_data[1]) << 8);
        n += unsignedToBytes(arr_data[0]);

        return n;
    }

    /**
     * Sends one chunk per run and reposts itself after mInterval ms until every chunk in
     * imageBlock has gone, then ends without a repost. currentProgress persists across runs, so
     * each run displays the position reached by the previous one.
     */
    Runnable mStatusChecker = new Runnable() {
        int currentProgress;

        @Override
        public void run() {
            String message;
            if (arrayIndex < imageBlock.size()) {
                // A HUD that exists but has been dismissed is replaced by a new one with the
                // current fileSize as maximum.
                if (hud != null)
                    if (!hud.isShowing())
                        startProgress();
                hud.setProgress(currentProgress);
                sendDataChunk(imageBlock.get(arrayIndex), arrayIndex);

                // Advancing only after the send keeps arrayIndex equal to the number of chunks
                // sent in this block.
                arrayIndex += 1;
                // E.g. block start 4096 and chunk size 244: after the first chunk this is 4096 + 1
                // * 244 = 4340.
                currentProgress = (otaBlockStartPosition + (arrayIndex * otaChunkSize));
                mHandlerRepeat.postDelayed(mStatusChecker, mInterval);
                message = "INSIDE mStatusChecker - Current byte Array Index being sent: " + arrayIndex;
            } else {
                message = "INSIDE THE ELSE - mStatusChecker !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!";
            }
            Log.e("BLEdbg", message);
        }
    };

    /**
     * Reads the first eight bytes in the field order below; Array.getByte throws
     * ArrayIndexOutOfBoundsException if the array is shorter. Used for both header bytes 14 to 21
     * and device message bytes 3 to 10.
     */
    public static Otap_imageVersion imageVersion(byte[] arr_data) {
        Otap_imageVersion imageVersion = new Otap_imageVersion();

        imageVersion.firmwareMajor = Array.getByte(arr_data, 0);
        imageVersion.firmwareMinor = Array.getByte(arr_data, 1);
        imageVersion.firmwareBuild = Array.getByte(arr_data, 2);
        imageVersion.otapVersion = Array.getByte(arr_data, 3);
        imageVersion.hardwareCustomer = Array.getByte(arr_data, 4);
        imageVersion.hardwareType = Array.getByte(arr_data, 5);
        imageVersion.hardwareRev = Array.getByte(arr_data, 6);
        imageVersion.manufactureId = Array.getByte(arr_data, 7);
        return imageVersion;
    }

    /**
     * Reached when the user declines and after a transfer completes with status 0: marks
     * afterReboot, then disconnects and unbinds through unbindService.
     */
    public void callUnbindReceiver() {
        Log.e("BLEdbg", "ITBLE-OTAP DEBUG: -->   callUnbindReceiver()");
        afterReboot=true;
        unbindService();
    }

    /**
     * Rebuilds imageBlock from image bytes startPosition up to startPosition + blockSize, split
     * into chunkSize pieces with only the last possibly shorter. Sets returnValue to tell
     * sendRequestedBlock whether to stream. The list is cleared first, so a rejected request
     * leaves it empty.
     */
    public void getArray(int startPosition, int blockSize, int chunkSize) {

        imageBlock.clear();
        byte[] imageInBytes = getHeaderBytes();
        if (imageInBytes != null && imageInBytes.length != 0) {
            // Rejects sizes of zero or less and a start outside the image; a chunk size above
            // 32767 arrives here negative through the short field and is rejected.
            if (chunkSize <= 0 || blockSize <= 0 || startPosition < 0 || startPosition >= imageInBytes.length) {
                Log.e("BLEdbg", "Invalid image block request: start " + startPosition + " block " + blockSize + " chunk " + chunkSize);
                returnValue = false;
                return;
            }
            returnValue = true;

            // Widening to long keeps start + blockSize from overflowing, and the end is clipped to
            // the image, e.g. a 5000-byte image, start 4800 and block 1024 give end 5000 and a
            // 200-byte block.
            int endPosition = (int) Math.min((long) startPosition + blockSize, imageInBytes.length);
            byte[] blockStartToBlockSize = Arrays.copyOfRange(imageInBytes, startPosition, endPosition);
            // Ceiling division: a 1000-byte block with chunk 244 gives (1000 + 243) / 244 = 5
            // chunks.
            int chunks = (blockStartToBlockSize.length + chunkSize - 1) / chunkSize;
            // Copies every chunk but the last at full size, e.g. offsets 0, 244, 488 and 732 for
            // the 1000-byte block.
            for (int i = 1; i < chunks; ++i) {
                int startingByte = (i - 1) * chunkSize;
                byte[] fileBytes = Arrays.copyOfRange(blockStartToBlockSize, startingByte, startingByte + chunkSize);
                if (!imageBlock.contains(fileBytes))
                    imageBlock.add(fileBytes);
            }

            // The last chunk ends at the block end: for 1000 bytes it runs from 976 to 24 + 976 =
            // 1000, 24 bytes; for 976 bytes the remainder is 0, so it runs from 732 to 976 at full
            // size.
            byte[] fileBytes = Arrays.copyOfRange(blockStartToBlockSize, (chunks - 1) * chunkSize,
                    blockStartToBlockSize.length % chunkSize == 0 ? blockStartToBlockSize.length : blockStartToBlockSize.length % chunkSize + ((chunks - 1) * chunkSize));
            if (!imageBlock.contains(fileBytes))
                imageBlock.add(fileBytes);
        }
    }

    /**
     * Returns the static image array itself, not a copy, or null if nothing was loaded.
     */
    public byte[] getHeaderBytes() {
        return in;
    }

    /**
     * Takes the first 58 bytes of the image, which hold the version at 14 to 21 and the size at 54
     * to 57; copyOfRange pads a shorter image with zeros.
     */
    private byte[] getFileHeader() {
        byte[] allByte = getHeaderBytes();
        int startOffset = 0;
        int length = 58;
        byte[] headerBytes = Arrays.copyOfRange(allByte, startOffset, length);
        return headerBytes;
    }

    /**
     * Logs the whole image and defers to isValidUpdateFile, so it returns true whenever that does.
     */
    private boolean findOtaFile(Otap_imageVersion imageVersion) {
        Log.e("BLEdbg", "Array Value " + "findOtaFile(Otap_imageVersion version) " + Arrays.toString(ITBLeOtap.in));

        if (isValidUpdateFile(ITBLeOtap.in, imageVersion))
            return true;
        return false;
    }

    /**
     * Parses the file's version from the header and logs it field by field beside the device's
     * reported version. It stores major.minor.build in updateVersion for promptForFirmwareUpdate
     * and returns true in every case.
     */
    public boolean isValidUpdateFile(byte[] data, Otap_imageVersion imageVersion) {
        OtapFileHeader inputHeader;
        Otap_imageVersion myVersion = new Otap_imageVersion();
        OtapFileHeader myHeader = new OtapFileHeader(myVersion);
        myHeader.companyID = 0;

        /*to get file header*/
        byte[] fileHeader = getFileHeader();
        byte[] versionBytes = Arrays.copyOfRange(fileHeader, 14, 22);

        inputHeader = new OtapFileHeader(imageVersion(versionBytes));
        Log.i(TAG, "ManufactureId --- " + inputHeader.imageVersion.manufactureId + " " + imageVersion.manufactureId);
        Log.i(TAG, "HardwareCustomer --- " + inputHeader.imageVersion.hardwareCustomer + " " + imageVersion.hardwareCustomer);
        Log.i(TAG, "HardwareType --- " + inputHeader.imageVersion.hardwareType + " " + imageVersion.hardwareType);
        Log.i(TAG, "OtapVersion --- " + inputHeader.imageVersion.otapVersion + " " + imageVersion.otapVersion);
        Log.i(TAG, "FirmwareMajor --- " + inputHeader.imageVersion.firmwareMajor + " " + imageVersion.firmwareMajor);
        Log.i(TAG, "FirmwareMinor --- " + inputHeader.imageVersion.firmwareMinor + " " + imageVersion.firmwareMinor);
        Log.i(TAG, "FirmwareBuild --- " + inputHeader.imageVersion.firmwareBuild + " " + imageVersion.firmwareBuild);

        // Bytes are printed signed, e.g. 1, 2, 3 give "1.2.3".
        this.updateVersion = inputHeader.imageVersion.firmwareMajor + "." + inputHeader.imageVersion.firmwareMinor + "." + inputHeader.imageVersion.firmwareBuild;

        return true;
    }

    /**
     * Decodes one message from the device by its first byte and compares that byte against four
     * command codes in turn; a code matching none of them does nothing beyond the log. Messages
     * longer than the 1000-byte data buffer are only logged.
     */
    public void otapDataReceived(byte[] value) {
        String TAG = "BLEdbg";
        OtapCommandMessage otapCommandMessage = new OtapCommandMessage();
        if (value.length <= otapCommandMessage.data.length) {

            otapCommandMessage.numBytes = value.length - otapCommandMessage.cmd;

            // copyOfRange pads with zero, so an empty message reads as command 0.
            byte[] cmd = Arrays.copyOfRange(value, 0, 1);
            otapCommandMessage.cmd = Array.getByte(cmd, 0);
            Log.e(TAG, "CMD Value " + otapCommandMessage.cmd);
            if (otapCommandMessage.cmd == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapCommand_t.otapCommand_newImageInfoRequest.getCmd()) {
                byte[] currentImageId = Arrays.copyOfRange(value, 1, 2);
                // Byte 2 is skipped; the version starts at byte 3, so imageVersion reads bytes 3
                // to 10.
                byte[] imageVersionInBytes = Arrays.copyOfRange(value, 2, value.length);
                byte[] versionBytes = Arrays.copyOfRange(imageVersionInBytes, 1, imageVersionInBytes.length);
                Otap_imageVersion object = imageVersion(versionBytes);
                OtapCommand_NewImageInfoRequest otapCommand_newImageInfoRequest = new OtapCommand_NewImageInfoRequest(object);
                otapCommand_newImageInfoRequest.cmd = Array.getByte(cmd, 0);
                otapCommand_newImageInfoRequest.currentImageId = (short) Array.getByte(currentImageId, 0);

                // The MTU is raised to 256 before the prompt, ahead of any chunk traffic that the
                // user's answer can start.
                if (findOtaFile(object)) {
                    viewModel.setMTU(256);
                    Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!LAUNCHING FIRMWARE UPDATE PROMPT");
                    promptForFirmwareUpdate();
                } else
                    showAutoDialog(Util.titleFirmwareNoUpdateTitle, Util.messageFirmwareNoUpdate);
            }

            if (otapCommandMessage.cmd == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapCommand_t.otapCommand_imageBlockRequest.getCmd()) {
                // Bytes 0 to 14 are read below, so 15 is the shortest accepted request.
                if (value.length < 15) {
                    Log.e(TAG, "Error image block request too short");
                    return;
                }
                OtapCommand_ImageBlockRequestCommand imageBlockRequestCommand = new OtapCommand_ImageBlockRequestCommand();

                // Fields are little-endian, and each shifted byte is masked so a negative byte's
                // sign extension cannot set higher bits, e.g. bytes 3 to 6 = 00 10 00 00 give
                // startPosition 4096.
                imageBlockRequestCommand.imageId = (short) (((value[2] << 8) & 0xff00) + (value[1] & 0x00ff));  // imageId;
                imageBlockRequestCommand.startPosition = (int) (value[3] & 0xff);
                imageBlockRequestCommand.startPosition += (int) ((value[4] << 8) & 0xff00);
                imageBlockRequestCommand.startPosition += (int) ((value[5] << 16) & 0xff0000);
                imageBlockRequestCommand.startPosition += (int) ((value[6] << 24) & 0xff000000);

                imageBlockRequestCommand.blockSize = (int) (value[7] & 0xff);
                imageBlockRequestCommand.blockSize += (int) ((value[8] << 8) & 0xff00);
                imageBlockRequestCommand.blockSize += (int) ((value[9] << 16) & 0xff0000);
                imageBlockRequestCommand.blockSize += (int) ((value[10] << 24) & 0xff000000);

                // Bytes 11 and 12, e.g. F4 00 gives 244; values from 0x8000 upward turn negative
                // in the short and getArray rejects them.
                imageBlockRequestCommand.chunkSize = (short) (((value[12] << 8) & 0xff00) + (value[11] & 0x00ff));  // chunkSize;

                imageBlockRequestCommand.transferMethod = (byte) value[13];  // transferMethod;

                imageBlockRequestCommand.L2capChannelOrPsm = (short) (((value[13] << 8) & 0xff00) + (value[14] & 0x00ff)); //L2capChannelOrPsm

                // Only transfer method 0 is streamed; any other value is logged and the request
                // dropped.
                if (imageBlockRequestCommand.transferMethod != 0) {
                    Log.e(TAG, "Error transfer method not supported yet!");
                    return;
                }

                sendRequestedBlock(imageBlockRequestCommand);
            }

            if (otapCommandMessage.cmd == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapCommand_t.otapCommand_errorNotification.getCmd()) {
                Log.e("otap", "- - - - - - - - - - INSIDE 'otapDataReceived' CMD 7 - - - - - - - - - - - - - ");
                // Streaming stops and the HUD closes before the length check, so even a too-short
                // error message halts the transfer.
                stopRepeatingTask();
                if (value.length < 3) {
                    Log.e(TAG, "Error notification too short");
                    return;
                }
                OtapCommand_ErrorNotificationCommand errorNotificationCommand = new OtapCommand_ErrorNotificationCommand();
                errorNotificationCommand.cmdId = value[1];
                errorNotificationCommand.errorStatus = value[2];

                // For these three statuses the image is announced again through
                // sendImageInformation, which opens a fresh HUD; other statuses leave the transfer
                // stopped.
                if (errorNotificationCommand.errorStatus == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapStatus_tag.gOtapStatusUnexpectedCommand_c.getOtapStatus_tag() ||
                    errorNotificationCommand.errorStatus == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapStatus_tag.gOtapStatusUnexpectedSequenceNumber_c.getOtapStatus_tag() ||
                    errorNotificationCommand.errorStatus == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapStatus_tag.gOtapStatusInvalidCommandLength_c.getOtapStatus_tag()) {
                    sendImageInformation();
                }

            }

            if (otapCommandMessage.cmd == com.quavilio.InteractiveFirmwareUpdate.OTAP.otapCommand_t.otapCommand_imageTransferComplete.getCmd()) {
                if (value.length < 3) {
                    Log.e(TAG, "Error image transfer complete too short");
                    return;
                }
                OtapCommand_ImageTransferCompleteCommand otapCommand_imageTransferComplete = new OtapCommand_ImageTransferCompleteCommand();
                otapCommand_imageTransferComplete.imageId = value[1];
                otapCommand_imageTransferComplete.status = value[2];

                String title;
                String message;

                // Status 0 stops the loop, sends the reboot command, then disconnects and unbinds,
                // so the reboot is handed to sendControlData before disconnect is called.
                if (otapCommand_imageTransferComplete.status  == 0) {
                    stopRepeatingTask();
                    sendRebootWithNewImageCommand();
                    callUnbindReceiver();
                    title = Util.titleFirmwareCompletedPrompt;
                    message = Util.messageFirmwareDisconnectPrompt;
                } else {
                    title = Util.titleFirmwareNotCompletedPrompt;
                    message = Util.messageFirmwareNotCompletedPrompt;
                }
                showAutoDialog(title, message);
            }
        } else
            Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!Error too much data for buffer");
    }

    /**
     * Relies on updateVersion having been set by isValidUpdateFile during the same new-image-info
     * request.
     */
    public void promptForFirmwareUpdate() {
        showAlertDialog(Util.titleFirmwareUpdatePrompt, Util.messageFirmwareUpdatePrompt + updateVersion);
    }

    /**
     * Builds the chunk list, then resets the index and progress base; streaming starts only if
     * getArray accepted the request.
     */
    private void sendRequestedBlock(OtapCommand_ImageBlockRequestCommand pkt) {
        getArray(pkt.startPosition, pkt.blockSize, pkt.chunkSize);

        arrayIndex = 0;
        otaBlockStartPosition = pkt.startPosition;
        otaChunkSize = pkt.chunkSize;

        if (returnValue)
            startRepeatingTask();
    }

    /**
     * Frames a chunk as the imageChunk command code, a sequence byte and the payload, two bytes
     * longer than the payload.
     */
    public void sendDataChunk(byte[] dataChunk, int arrayIndex) {
        int otapCommandImageChunk = 2;
        byte[] sendDataChunk = new byte[dataChunk.length + otapCommandImageChunk];
        int i, j;

        sendDataChunk[0] = (byte) otapCommand_t.otapCommand_imageChunk.getCmd();

        // The chunk's index within the block is the sequence number, truncated to a byte, so index
        // 256 is sent as 0.
        sendDataChunk[1] = (byte) arrayIndex;

        for (i = 0, j = 2; i < dataChunk.length; i++, j++) {
            sendDataChunk[j] = dataChunk[i];
        }
        viewModel.sendOtapData(sendDataChunk);
    }

    /**
     * Announces the image. It reads version and size from the header, sets fileSize and opens the
     * progress HUD. It then sends 15 bytes: command, 0x01, 0x00, the eight version bytes in
     * imageVersion's order and the four size bytes as stored in the header.
     */
    public void sendImageInformation() {
        Otap_imageVersion myVersion = new Otap_imageVersion();
        OtapFileHeader myHeader = new OtapFileHeader(myVersion);
        myHeader.companyID = 0;

        /*to get file size bytes and set to fileSize to show progress*/
        byte[] fileHeader = getFileHeader();
        byte[] versionBytes = Arrays.copyOfRange(fileHeader, 14, 22);
        byte[] sizeBytes = Arrays.copyOfRange(fileHeader, 54, 58);

        Otap_imageVersion object = imageVersion(versionBytes);
        OtapFileHeader ftpheader = new OtapFileHeader(object);

        fileSize = convertTofileSize(sizeBytes);

        byte[] sendImageInfo = new byte[1024];

        sendImageInfo[0] = (byte) otapCommand_t.otapCommand_newImageNotification.getCmd();
        sendImageInfo[1] = (byte) 0x01;
        sendImageInfo[2] = (byte) 0x00;

        sendImageInfo[3] = (byte) ftpheader.imageVersion.firmwareMajor;

        sendImageInfo[4] = (byte) ftpheader.imageVersion.firmwareMinor;

        sendImageInfo[5] = (byte) ftpheader.imageVersion.firmwareBuild;

        sendImageInfo[6] = (byte) ftpheader.imageVersion.otapVersion;

        sendImageInfo[7] = (byte) ftpheader.imageVersion.hardwareCustomer;

        sendImageInfo[8] = (byte) ftpheader.imageVersion.hardwareType;

        sendImageInfo[9] = (byte) ftpheader.imageVersion.hardwareRev;

        sendImageInfo[10] = (byte) ftpheader.imageVersion.manufactureId;

        sendImageInfo[11] = Array.getByte(sizeBytes, 0);

        sendImageInfo[12] = Array.getByte(sizeBytes, 1);

        sendImageInfo[13] = Array.getByte(sizeBytes, 2);

        sendImageInfo[14] = Array.getByte(sizeBytes, 3);

        byte[] sendImageInfoTrim = Arrays.copyOfRange(sendImageInfo, 0, 15);

        startProgress();

        viewModel.sendControlData(sendImageInfoTrim);

    }

    /**
     * Sends a three-byte reboot request through sendControlData, the same path as the image
     * announcement, not the chunk path.
     */
    public void sendRebootWithNewImageCommand() {

        Log.e("BLEdbg", "FIRMWARE UPDATED, REBOOTING DEVICE");

        int rebootWithNewImage = otapCommand_t.otapCommand_rebootWithNewImage.getCmd();
        int reboot = 0x01;
        int rebootDelay = 0x00;

        byte[] rebootWithNewImageCommand = new byte[3];

        rebootWithNewImageCommand[0] = (byte) rebootWithNewImage;
        rebootWithNewImageCommand[1] = (byte) reboot;
        rebootWithNewImageCommand[2] = (byte) rebootDelay;
        viewModel.sendControlData(rebootWithNewImageCommand);
        afterReboot = true;
    }

    public void startRepeatingTask() {
        Log.e("BLEdbg", "INSIDE: startRepeatingTask");
        // A repost still pending from the previous block is dropped, so that one loop sends.
        mHandlerRepeat.removeCallbacks(mStatusChecker);
        // Runs the first chunk at once on the calling thread; later chunks follow through the
        // handler.
        mStatusChecker.run();

    }

    /**
     * The null checks let it run before any HUD exists, and removing the pending repost ends the
     * chunk loop.
     */
    public void stopRepeatingTask() {
        if (hud != null)
            hud.dismiss();
        if (mHandlerRepeat != null)
            if (mStatusChecker != null)
                mHandlerRepeat.removeCallbacks(mStatusChecker);
    }

    /**
     * Disconnects through the view model first, then unbinds otapServiceConnection from the static
     * context if one was set.
     */
    public void unbindService() {
        if (viewModel != null)
            viewModel.disconnect();
        if (otapServiceConnection != null)
            context.unbindService(otapServiceConnection);
    }

    /**
     * Posts to the main Looper so the dialog is built on the UI thread whatever thread calls this.
     * The first listener starts the transfer by announcing the image; the second dismisses, clears
     * MainActivity.firmwareUpdateDialog and disconnects.
     */
    public void showAlertDialog(final String title, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                DialogCaller.showDialog(context, title, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendImageInformation();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                MainActivity.firmwareUpdateDialog = null;
                                callUnbindReceiver();
                            }
                        }
                );
            }
        });
    }

    /**
     * Posts to the main Looper like showAlertDialog and shows the message through
     * DialogCaller.showAutomaticCloseAlert.
     */
    public static void showAutoDialog(final String title, final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                DialogCaller.showAutomaticCloseAlert(context, title, message);
            }
        });
    }

    /**
     * Creates a new determinate bar HUD on each call with fileSize as maximum and replaces the
     * static hud reference, so progress values have to be on the same byte scale as fileSize.
     */
    public static void startProgress() {

        final KProgressHUD progressHud;
        progressHud = KProgressHUD.create(context);
        progressHud.setStyle(KProgressHUD.Style.BAR_DETERMINATE);
        progressHud.setLabel(Util.messageProgressFirmwareUpdate);
        progressHud.setMaxProgress(fileSize);
        progressHud.show();
        hud = progressHud;
    }
}
