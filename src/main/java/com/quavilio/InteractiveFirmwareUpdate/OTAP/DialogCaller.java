/*
 * Shows alert dialogs over a given activity. MainActivity's static firmwareUpdateDialog field
 * tracks the firmware-update dialog, so showDialog opens at most one at a time.
 * closeFirmwareDialogIfOpen dismisses that dialog and clears the field. showAutomaticCloseAlert
 * shows a separate, untracked cancelable dialog, and a Timer dismisses it after 2000 ms.
 */
package com.quavilio.InteractiveFirmwareUpdate.OTAP;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.quavilio.InteractiveFirmwareUpdate.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DialogCaller {

    //Closes the firmware update dialog if it is showing.
    public static void closeFirmwareDialogIfOpen(Activity context) {
        if (MainActivity.firmwareUpdateDialog != null && MainActivity.firmwareUpdateDialog.isShowing()) {
            MainActivity.firmwareUpdateDialog.dismiss();
            // Nulling the field lets the next showDialog call create a new dialog.
            MainActivity.firmwareUpdateDialog = null;
        }
    }

    public static void showAutomaticCloseAlert(Activity context, String title, String message) {
            Log.d("dialog", "I've created the dialog2");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title); //Set title.
            builder.setMessage(message);
            builder.setCancelable(true);
            // The final local is what the TimerTask captures and dismisses.
            final AlertDialog closedialog = builder.create();
            closedialog.show();
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    closedialog.dismiss();
                    // Cancelling after the single run ends the Timer's thread instead of leaving
                    // it idle.
                    timer.cancel();
                }
            }, 2000);
    }

    public static void showDialog(Activity context, String title, String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnClickListener cancelButtonListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title); //Set title.
        builder.setMessage(message);
        builder.setPositiveButton("Ok", okButtonListener);
        builder.setNegativeButton("Cancel", cancelButtonListener);
        // A new dialog is built only when the field is null; otherwise the request is only logged,
        // and the title, message and listeners are discarded.
        if(MainActivity.firmwareUpdateDialog == null) {
            MainActivity.firmwareUpdateDialog = builder.create();
            WindowManager.LayoutParams params = MainActivity.firmwareUpdateDialog.getWindow().getAttributes();
            MainActivity.firmwareUpdateDialog.getWindow().setAttributes(params);
            MainActivity.firmwareUpdateDialog.show();
            MainActivity.firmwareUpdateDialog.isShowing();

        }else if(MainActivity.firmwareUpdateDialog!=null) {
            Log.e("dialog","The firmware dialog is showing! ");
        }
    }
}
