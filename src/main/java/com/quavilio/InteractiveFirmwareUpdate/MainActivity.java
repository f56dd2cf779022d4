/*
 * Scans for Bluetooth LE devices, connects to the one the user taps, and offers firmware images
 * from Firebase Storage for an over-the-air update. Whole layouts are swapped with setContentView
 * depending on whether Bluetooth, location and the fine location permission are available, and two
 * broadcast receivers redo those choices when the adapter or location providers change. When the
 * connection observer reports READY, the device name prefix, hardware version and model name or
 * device type build a storage path. Each listed file whose name doesn't end in html is downloaded,
 * its version header goes into listFile, and showList lets the user pick one. The chosen bytes go
 * into ITBLeOtap's static field, and read_set_OTAP is called to start the transfer.
 */
package com.quavilio.InteractiveFirmwareUpdate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageReference;
import com.quavilio.InteractiveFirmwareUpdate.OTAP.ITBLeOtap;
import com.quavilio.InteractiveFirmwareUpdate.OTAP.otapFirebaseSelectionsAdapter;
import com.quavilio.InteractiveFirmwareUpdate.adapter.DevicesAdapter;
import com.quavilio.InteractiveFirmwareUpdate.adapter.DiscoveredBluetoothDevice;
import com.quavilio.InteractiveFirmwareUpdate.utils.Utils;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.BLEInterfacing;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.ScannerStateLiveData;
import com.quavilio.InteractiveFirmwareUpdate.viewmodels.ScannerViewModel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements DevicesAdapter.OnItemClickListener{

    private String TAG = MainActivity.class.getName();
    /**
     * Both request codes take the same path in onRequestPermissionsResult, which refreshes the
     * scanner.
     */
    private static final int MY_PERMISSION_RESPONSE = 42;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 1022;

    /**
     * Built in onCreate after viewModel exists; it receives raw indication bytes and has its
     * receiver unbound when the picker closes.
     */
    ITBLeOtap otap;
    private String deviceAddress;
    boolean deviceFound;
    private BLEInterfacing viewModel;
    com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction task;

    // === Final Globals ===
    public static DevicesAdapter adapter;
    private ScannerViewModel scannerViewModel;
    public static androidx.appcompat.app.AlertDialog firmwareUpdateDialog;
    private SwipeRefreshLayout mSwipeToRefreshBLE;
    public AlertDialog firmwareAlertDialog;
    /**
     * Non-null only while the connection progress dialog is up; READY and DISCONNECTED dismiss it
     * and set it back to null.
     */
    public ProgressDialog progDialog;
    Boolean connecting;
    /**
     * Filled from the firmware version characteristic and shown in the picker title as
     * major.minor.build.
     */
    public static int fMajor;
    public static int fMinor;
    public static int fBuild;
    /**
     * subPath holds at most the first three characters of the connected device's name and is the
     * second segment of every storage path.
     */
    public static String  subPath, deviceName;
    /**
     * itemIndex counts firmware downloads that have finished, with success or failure;
     * firmwareVersion packs three version bytes into one int.
     */
    int itemIndex, firmwareVersion;
    String hardwareVersion;
    public static String modelName, deviceType;

    @BindView(R.id.action_permission_settings)
    Button permissionSettingsButton;

    @BindView(R.id.action_grant_location_permission)
    Button grantPermissionButton;

    // === OTAP variables ===
    private com.google.firebase.storage.FirebaseStorage storage = com.google.firebase.storage.FirebaseStorage.getInstance();
    /**
     * Files from a storage listing are split by name: names ending in html go to hListStorage, all
     * others are firmware candidates in mListStorage.
     */
    private List<StorageReference> mListStorage = new ArrayList<>();
    private List<StorageReference> hListStorage = new ArrayList<>();
    /**
     * Maps a "major.minor.revision" string to the full bytes of that file; showList sorts on these
     * keys.
     */
    HashMap<String, byte[]> listFile;
    /**
     * Maps an html file name to its text; passed to the selections adapter with the version list.
     */
    HashMap<String, String> htmlMap;
    public Dialog dialog;

    public String htmlData;

    /**
     * Returns true when an active network is connected or connecting; with no active network
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Empties both the device list shown by the adapter and the scanner's record state; used
     * before a direct connect and in onStop.
     */
    private void clear() {
        scannerViewModel.getDevices().clear();
        scannerViewModel.getScannerState().clearRecords();
    }

    /**
     * Runs on every scanner state change: location off shows the location prompt, a missing
     * permission shows the permission screen, and only with both present and Bluetooth on does a
     * scan start.
     */
    private void startScan(ScannerStateLiveData state) {
        // Android M Permission check 
        if (Utils.isLocationEnabled(this)) {
            if (!Utils.isLocationPermissionsGranted(this)) {
                launchLocationPrompt();
            } else if (state.isBluetoothEnabled()) {
                scannerViewModel.startScan();

                if (!state.hasRecords() && Utils.isLocationRequired(this))
                    Utils.isLocationEnabled(this);
            }
        } else if (!Utils.isLocationEnabled(this))
            launchLocationDisabledPrompt();
    }

    private void stopScan() {
        scannerViewModel.stopScan();
    }

    /**
     * With bool true the list is cleared and the raw BluetoothDevice is used; with false the view
     * model's device is reset and the discovered device is connected. bool is unboxed, so it must
     * not be null.
     */
    private void viewModelConnect(String deviceAddress, DiscoveredBluetoothDevice tempDevice, BluetoothDevice bluetoothDevice, Boolean bool) {
        stopScan();

        if (bool) {
            clear();
            viewModel.initConnection(bluetoothDevice);
        } else {
            viewModel.setDeviceNULL();
            viewModel.connect(tempDevice);
        }
    }

    /**
     * Replaces the whole content view; the button opens the system request to turn Bluetooth on.
     */
    public void launchBLEDisabledPrompt() {
        View noBleView = View.inflate(this, R.layout.info_no_bluetooth, null);
        setContentView(noBleView);

        MaterialButton enableBluetooth = noBleView.findViewById(R.id.action_enable_bluetooth);
        enableBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableBluetoothClicked();
            }
        });
    }

    public void launchLocationDisabledPrompt() {
        View noLocationView = View.inflate(this, R.layout.info_no_devices, null);
        setContentView(noLocationView);

        MaterialButton enableLocationButton = noLocationView.findViewById(R.id.action_enable_location);
        enableLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableLocationClicked();
            }
        });
    }

    /**
     * Inflates the scanner layout and binds the shared device list from scannerViewModel to a
     * vertical RecyclerView; taps come back to onItemClick.
     */
    public void launchBLEPrompt() {
        View view = View.inflate(this, R.layout.activity_scanner, null);
        setContentView(view);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view_ble_devices);
        // Vertical divider between the list items
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // Change animations are turned off so a row whose data updates redraws in place instead of
        // cross-fading.
        final RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        adapter = new DevicesAdapter(this, scannerViewModel.getDevices());
        adapter.setOnItemClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Vertical orientation
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the missing-permission screen with two buttons; each one moves straight on to the
     * scanner without waiting for the user's answer.
     */
    public void launchLocationPrompt() {
        View noLocationView = View.inflate(this, R.layout.info_no_permission, null);
        setContentView(noLocationView);

        Button settings = noLocationView.findViewById(R.id.action_permission_settings);
        setContentView(noLocationView);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens in another activity, so the scanner view here is set up before
                // the user has changed anything.
                onPermissionSettingsClicked();
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    initBLEPrompt();
                } else {
                    Log.e(TAG, "THE ADAPTER IS DISABLED, WE CANT SHOW THE SCANNER VIEW");
                }
            }
        });

        MaterialButton grantPermission = noLocationView.findViewById(R.id.action_grant_location_permission);
        grantPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission result arrives later in onRequestPermissionsResult; the scanner,
                // or the Bluetooth-off screen, is shown right away.
                onGrantLocationPermissionClicked();
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    initBLEPrompt();
                } else {
                    Log.e(TAG, "THE ADAPTER IS DISABLED, WE CANT SHOW THE SCANNER VIEW");
                    launchBLEDisabledPrompt();
                }
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained first because the menu, startScan and the scanner state observer all read it.
        scannerViewModel = new ViewModelProvider(this).get(ScannerViewModel.class);

        deviceFound = false;
        // listFile is created once here and only cleared on later connections.
        listFile = new HashMap<>();
        firmwareUpdateDialog = null;
        progDialog = null;

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Only the Bluetooth-off case sets a layout here.
        if (!adapter.isEnabled()) {
            launchBLEDisabledPrompt();
        }

        // Asks for fine location at launch; the answer refreshes the scanner through
        // MY_PERMISSION_RESPONSE.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                MY_PERMISSION_RESPONSE);
        }

        /** Registers intent filters for BLE adapter and Location receivers  **/

        // BLE
        final IntentFilter bleIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Both receivers are registered here and again in onRestart, and onStop unregisters both,
        // so each stop is matched by one earlier registration.
        registerReceiver(bleAdapterStateReceiver, bleIntentFilter);

        // Location
        final IntentFilter locationIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(locationStateReceiver, locationIntentFilter);

        // Initialise the BLE view model
        viewModel = new ViewModelProvider(this).get(BLEInterfacing.class);

        // Init. OTAP
        otap = new ITBLeOtap(this, viewModel);

        // Connection states drive the progress dialog, the firmware lookup and the return to the
        // scanner list.
        viewModel.getConnectionState().observe(this, connectionState -> {
            switch (connectionState.getState()) {
                case CONNECTING: {
                    connecting = true;
                    // The null check keeps one progress dialog even if CONNECTING is reported more
                    // than once.
                    if (progDialog == null) {
                        progDialog = ProgressDialog.show(this, "Connecting", "Please wait while connecting", true);
                        progDialog.show();

                        progDialog.isShowing();
                    }
                } break;

                case INITIALIZING: {
                    progDialog.setTitle("Establishing connection...");
                } break;

                // The progress dialog closes, any open device dialog is dismissed, and then the
                // storage lookup begins.
                case READY: {
                    if (progDialog != null) {
                        progDialog.dismiss();
                        progDialog = null;
                    }
                    onConnectionStateChanged(true);

                    // The path is built from hardwareVersion, modelName and deviceType as they
                    // stand at this moment; Java string concatenation writes a null field as
                    // "null".
                    checkFirebaseForUpdate();

                } break;

                case DISCONNECTED: {
                    // Cleared so the next device's path is not built from this device's model or
                    // type.
                    deviceType = null;
                    modelName = null;

                    if (progDialog != null) {
                        progDialog.dismiss();
                        progDialog = null;
                    }

                    if (connectionState instanceof no.nordicsemi.android.ble.livedata.state.ConnectionState.Disconnected) {
                        ((no.nordicsemi.android.ble.livedata.state.ConnectionState.Disconnected) connectionState).getReason();
                    }

                    // The scanner list comes back only when the adapter is on, location is on and
                    // fine location is granted.
                    if (adapter.isEnabled() && locationManager.isLocationEnabled() && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        Log.e(TAG, "BLE IS ENABLED BUT WE ARE DISCONNECTED, SHOWING SCANNER LIST");
                        initBLEPrompt();
                    }

                } break;

                case DISCONNECTING: {
                    // With false, onConnectionStateChanged takes no action.
                    onConnectionStateChanged(false);

                }
            } });

        connecting = false;
        // Every scanner state change runs startScan again, so turning Bluetooth or location on
        // restarts scanning.
        scannerViewModel.getScannerState().observe(this, state -> { startScan(state); });

        viewModel.getIndicateState().observe(this, new Observer<byte[]>() {
            @Override
            public void onChanged(byte[] data) {
                // Indication payloads are passed to otap unchanged.
                otap.otapDataReceived(data);
            }
        });

        viewModel.getFirmwareVersion().observe(this, new Observer<byte[]>() {
            @Override
            public void onChanged(byte[] data) {
                // Each byte is masked to 0–255 before packing, so bytes {1, 2, 3} give 1*65536 +
                // 2*256 + 3 = 66051.
                firmwareVersion = (data[0] & 0xFF) * 65536 + (data[1] & 0xFF) * 256 + (data[2] & 0xFF);
                fMajor = data[0];
                fMinor = data[1];
                fBuild = data[2];
            }
        });

        viewModel.getHardwareVersion().observe(this, new Observer<byte[]>() {
            @Override
            public void onChanged(byte[] data) {
                // Bytes {1, 2, 3} give "1.2.3", which becomes a segment of the storage path.
                hardwareVersion = data[0] + "." + data[1] + "." + data[2];
            }
        });

        viewModel.getModelNameString().observe(this, new Observer<byte[]>() {
            @Override
            public void onChanged(byte[] data) {

                try {
                    // trim drops leading and trailing characters up to space, including NUL
                    // padding. UTF-8 is always supported, so the catch is only there for the
                    // checked exception.
                    modelName = new String(data, "UTF-8").trim();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Only the connected case acts: it closes the dialog field if one is set.
     */
    private void onConnectionStateChanged(boolean connected) {
        if (connected) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    // OTAP FUNCTIONS

    private void checkFirebaseForUpdate() {
        // Both lists and the version map are emptied so files from an earlier connection are not
        // offered again.
        mListStorage.clear();
        hListStorage.clear();

        listFile.clear();

        deviceName = viewModel.device.getName();
        // A name "ABCDEF" gives "ABC", "AB" stays "AB", and a null name gives "".
        String name = deviceName == null ? "" : deviceName.substring(0, Math.min(3, deviceName.length()));
        subPath = String.valueOf(name);

        String firebasePath = null;

        // With a device type the path is "bleota/ABC/<type>/1.2.3"; without one it is
        // "bleota/ABC/1.2.3/<model>".
        if (deviceType != null) {
            firebasePath = "bleota/" + subPath + '/' + MainActivity.deviceType + "/" + hardwareVersion;
            Log.w(TAG, "1 THE FIREBASE PATH WILL BE:  "  + firebasePath);

        } else if (deviceType == null) {
            firebasePath = "bleota/" + subPath + '/' + hardwareVersion + "/" + modelName;
        }

        checkFirebaseFolders(firebasePath);
    }

    /**
     * Lists only the files directly inside the folder. With no firmware files it falls back to the
     * parent folder; otherwise it starts the downloads.
     */
    public void checkFirebaseFolders(String firebasePath) {

        Log.w(TAG, "checkFirebaseFolders - THE FIREBASE PATH WILL BE:  "  + firebasePath);

        storage.getReference()
            .child(firebasePath)
            .listAll()
            .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                @Override
                public void onSuccess(ListResult listResult) {

                    mListStorage.clear();
                    for (StorageReference file : listResult.getItems()) {
                        // Takes the last four characters of the name, so "notes.html" goes to the
                        // html list and "fw.bin" to the firmware list.
                        String extension = file.getName().substring(file.getName().length() - 4);
                        if (extension.equals("html")) {
                            hListStorage.add(file);
                        } else{
                            mListStorage.add(file);
                        }
                    }

                    if (mListStorage.size() == 0) {
                        // The fallback drops the last segment, for example "bleota/ABC/1.2.3".
                        String firebasePath2 = "bleota/" + subPath + "/" + hardwareVersion;
                        checkFirebaseFolders2(firebasePath2);
                    } else if (mListStorage.size() > 0){
                        processList(mListStorage, hListStorage);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "checkFirebaseFolders (onFailure)- THE FIREBASE PATH WILL BE:  ");
                    // A failed listing still opens the picker, with listFile as emptied by
                    // checkFirebaseForUpdate.
                    showList();
                }
            });
    }

    /**
     * Second and last attempt: its result goes to processList whether or not any firmware file was
     * found.
     */
    public void checkFirebaseFolders2(String firebasePath) {

        Log.e(TAG, "checkFirebaseFolders2 (onFailure)- THE FIREBASE PATH WILL BE:  "  + firebasePath);

        storage.getReference()
            .child(firebasePath)
            .listAll()
            .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                @Override
                public void onSuccess(ListResult listResult) {

                    // hListStorage is not cleared here, so html files from the first listing stay
                    // alongside this folder's.
                    mListStorage.clear();
                    for (StorageReference file : listResult.getItems()) {

                        String extension = file.getName().substring(file.getName().length() - 4);
                        if (extension.equals("html")) {
                            hListStorage.add(file);
                        } else{
                            mListStorage.add(file);
                        }

                    }


                    // With an empty firmware list, processList starts no downloads, so getHeader
                    // never reaches showList from here.
                    processList(mListStorage, hListStorage);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    showList();
                }
            });
    }

    /**
     * Called once per downloaded firmware file; reads three version bytes and opens the picker
     * when the last download is counted.
     */
    private void getHeader(byte[] bytes) {

        // Copies bytes 14 to 21; if the file ends inside that range the missing bytes come back as
        // zero, and if it has fewer than 14 bytes copyOfRange throws.
        byte[] buf = Arrays.copyOfRange(bytes, 14, 22);
        byte major = Array.getByte(buf, 0);
        byte minor = Array.getByte(buf, 1);
        byte revision = Array.getByte(buf, 2);

        // Counted before the version check, so rejected files still move the count toward
        // showList.
        itemIndex++;

        // A file is kept only if major and revision are non-zero, so 1.0.2 is kept and 1.2.0 is
        // dropped; a repeated version replaces the earlier bytes.
        if (revision != 0 && major != 0 && major != 0) {
            listFile.put(major + "." + minor + "." + revision,bytes);
        }

        // Downloads finish in any order; whichever success or failure brings the count up to the
        // list size opens the picker.
        if (itemIndex == mListStorage.size()) {
            showList();
        }

    }

    /**
     * Starts every html and firmware download at once and returns; results come back through the
     * listeners.
     */
    private void processList(List<StorageReference> storageReference, List<StorageReference> hStorageReference) {

        // The counter is reset before any download can complete.
        itemIndex = 0;
        htmlMap = new HashMap<String, String>();
    if (hStorageReference!= null) {
      if (hStorageReference.size() > 0) {
        htmlMap.clear();
        for (int i = 0; i < hStorageReference.size(); i++) {
          final StorageReference htmlRef = hStorageReference.get(i);

          // Files larger than one mebibyte fail the download and reach the failure listener.
          final long ONE_MEGABYTE = 1048576L;
          htmlRef
              .getBytes(ONE_MEGABYTE)
              .addOnSuccessListener(
                new OnSuccessListener<byte[]>() {
                  @Override
                  public void onSuccess(byte[] bytes) {
                    // new String(bytes) decodes with the platform default charset.
                    htmlData = new String(bytes);
                    htmlMap.put(htmlRef.getName(), htmlData);
                  }
                })
              .addOnFailureListener(
                new OnFailureListener() {
                  @Override
                  public void onFailure(@NonNull Exception exception) {}
                });
        }
      }
    }

        if (storageReference != null) {
        // Every firmware download is counted exactly once, either in getHeader or in the failure
        // listener below.
        for (int i = 0 ; i < storageReference.size() ; i ++){

            storageReference.get(i)
                .getBytes(1024*1024)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        getHeader(bytes);
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // An image that can't be read is left out; the list shows once all are done.
                        if (++itemIndex == mListStorage.size())
                            showList();
                    }
                });

        }
        }

    }

    /**
     * Builds the picker: the current version in the title and one row per entry in listFile.
     */
    private void showList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setTitle(
                "Current firmware version: v"
                    + fMajor
                    + "."
                    + fMinor
                    + "."
                    + fBuild
                    + "\nAvailable firmware updates:");

        // TaskFunction sorts the version map by key and turns it into the display strings.
        String[] array =
            com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction
                .transformMapToStringArray(
                    com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction
                        .sortByKey(this.listFile));

        // The selected row's index is used to pick from this list.
        final ArrayList<byte[]> otaFiles =
            com.quavilio.InteractiveFirmwareUpdate.OTAP.TaskFunction.otafileArrayStream();

        ArrayList<String> mOtapList = new ArrayList<String>();
        Collections.addAll(mOtapList, array);

        otapFirebaseSelectionsAdapter otapAdapter = new otapFirebaseSelectionsAdapter(mOtapList, this, htmlMap);

        builder.setAdapter(
            otapAdapter,
            null);

        otapAdapter.getSelected().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {

                // The picker closes first; the chosen bytes then go into ITBLeOtap's static field
                // before read_set_OTAP is called.
                firmwareAlertDialog.cancel();

                ITBLeOtap.in = otaFiles.get(integer);

                viewModel.read_set_OTAP();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel unbinds the OTAP receiver, disconnects and restarts the scan;
                // refreshBLEList needs the swipe container found by initBLEPrompt.
                otap.callUnbindReceiver();

                viewModel.disconnect();
                refreshBLEList();
            }
        });

        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Runs for every key event, presses and releases alike; returning false lets the
                // dialog still handle the key, so Back closes it.
                otap.callUnbindReceiver();
                return false;
            }
        });

        firmwareAlertDialog = builder.create();
        // Touching outside cannot close the picker; only Cancel, a selection or a key does.
        firmwareAlertDialog.setCanceledOnTouchOutside(false);
        firmwareAlertDialog.show();

    }

    // Shows the scanner list and enables pull-to-refresh
    public void initBLEPrompt() {
        // The layout must be inflated first because the swipe container is looked up inside it.
        launchBLEPrompt();
        startSwipeRefreshListener();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.filter, menu);
        // The checkmarks mirror the filter state held in scannerViewModel.
        menu.findItem(R.id.filter_uuid).setChecked(scannerViewModel.isUuidFilterEnabled());
        menu.findItem(R.id.filter_nearby).setChecked(scannerViewModel.isNearbyFilterEnabled());
        return true;
    }

    // ==== LISTENERS === //

    private final BroadcastReceiver bleAdapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra counts as STATE_OFF; TURNING_OFF and ON are ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        launchBLEDisabledPrompt();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // The scanner is shown as soon as the adapter starts turning on, not when
                        // it reaches ON.
                        initBLEPrompt();
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            // Only the GPS provider is checked, so with GPS off the prompt appears even if other
            // location providers are on.
            final boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!enabled)
                launchLocationDisabledPrompt();
        }
    };


    @Override
    public void onItemClick(DiscoveredBluetoothDevice device) {
        String deviceAddress = device.getAddress();

        if (dialog != null) {
            dialog.dismiss();
        }
        this.deviceAddress = deviceAddress;
        // Passing null for the BluetoothDevice works because the false branch never uses it.
        viewModelConnect(deviceAddress, device, null, false);

    }


    @Override
    protected void onRestart() {
        super.onRestart();

        connecting = false;
        // BLE
        final IntentFilter bleIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registers again because onStop unregistered both receivers.
        registerReceiver(bleAdapterStateReceiver, bleIntentFilter);

        // Location
        final IntentFilter locationIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(locationStateReceiver, locationIntentFilter);

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!adapter.isEnabled()) {
            launchBLEDisabledPrompt();
        } else {
            if (adapter.isEnabled()) {
                // The scanner layout is set here, then initBLEPrompt inflates it again and wires
                // it up.
                setContentView(R.layout.activity_scanner);
                initBLEPrompt();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Scanning stops, the list is cleared and the device disconnects on every stop, so coming
        // back always means reconnecting.
        stopScan();
        clear();

        viewModel.disconnect();

        if (firmwareUpdateDialog != null) {
            firmwareUpdateDialog = null;

        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // these calls rely on the registration in onCreate or onRestart.
        unregisterReceiver(bleAdapterStateReceiver);
        unregisterReceiver(locationStateReceiver);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes refresh the scanner whatever grantResults holds.
        switch (requestCode) {
            case MY_PERMISSION_RESPONSE:
            case REQUEST_ACCESS_FINE_LOCATION: {
                scannerViewModel.refresh();
                break;
            }
        }
    }

    @OnClick(R.id.action_permission_settings)
    public void onPermissionSettingsClicked() {
        // Opens this app's system details page, where permissions can be changed.
        final Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(settingsIntent);
    }


    @OnClick(R.id.action_grant_location_permission)
    public void onGrantLocationPermissionClicked() {
        // Records the request through Utils before asking the system.
        Utils.markLocationPermissionRequested(this);
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION);
    }

    @OnClick(R.id.action_enable_location)
    public void onEnableLocationClicked() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @OnClick(R.id.action_enable_bluetooth)
    public void onEnableBluetoothClicked() {
        // The result of this request is not read here; the adapter receiver reacts once the state
        // changes.
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter_nearby:
                // Flips the checkmark and passes the new state to the matching filter.
                item.setChecked(!item.isChecked());
                scannerViewModel.filterByDistance(item.isChecked());
                return true;
            case R.id.filter_uuid:
                item.setChecked(!item.isChecked());
                scannerViewModel.filterByUuid(item.isChecked());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts scanning from an empty list: stop, clear devices, clear records, start.
     */
    public void refreshBLEList() {

        mSwipeToRefreshBLE.setRefreshing(true);

        scannerViewModel.stopScan();
        scannerViewModel.getDevices().clear();
        scannerViewModel.getScannerState().clearRecords();
        scannerViewModel.startScan();
    }

    /**
     * Must run after the scanner layout is in place, since it looks up the swipe container in the
     * current view.
     */
    public void startSwipeRefreshListener(){
        mSwipeToRefreshBLE = findViewById(R.id.ble_refresh_container);

        mSwipeToRefreshBLE.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBLEList();
                // The spinner is turned off right after the scan restarts, so it doesn't wait for
                // results.
                mSwipeToRefreshBLE.setRefreshing(false);
            }
        });
    }

}
