/*
 * Runs the BLE device picker. It checks for BLE support and a magnetometer, then on every resume
 * starts a 10-second low-energy scan whose results pass through mLeScanCallback into
 * ScanFragment's list, while StorageHelper appends saved devices under a headline asynchronously.
 * Live devices are inserted at the top and saved ones appended at the bottom, so the two sections
 * stay apart. Picking an item, or finding the auto-connect address during a scan, stops scanning
 * and opens MainActivity with the device name and MAC as extras. ScanFragment reports button and
 * row clicks back through its callback interface, and mScanning gates restarts.
 */
package com.torlelia.marlin;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends AppCompatActivity implements ScanFragment.callback, StorageHelper.Callback {

    /**
     * Read from a boolean resource; when true the activity locks to landscape and adds an
     * IdleFragment beside the scan list.
     */
    private boolean tabletMode;
    private ScanFragment mScanfragment;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the start of a scan until it is stopped by the timeout, the Stop button or an item
     * click; onScanButtonClick checks it so a second scan is not started on top of a running one.
     */
    private boolean mScanning;
    private Handler mHandler;

    /**
     * Shares the value 1 with PERMISSION_REQUEST_COARSE_LOCATION without a clash, because activity
     * results and permission results arrive through different callbacks.
     */
    private final int REQUEST_ENABLE_BT =1;

    /**
     * Scan length in milliseconds: 10000 ms means the delayed runnable stops the scan after 10
     * seconds.
     */
    private final long SCAN_PERIOD = 10000;
    private final int PERMISSION_REQUEST_COARSE_LOCATION =1;
    private SensorManager mSensorManager;

    private StorageHelper mStorage;
    private List<MsgEntityBluetooth> mSavedDevices;

    private SharedPreferences mPreferences;
    /**
     * Holds the saved auto-connect MAC only when the auto-connect preference is on; otherwise it
     * keeps its initial value.
     */
    private  String lastConnected ="";

    private Util mUtil= new Util();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_scan);
        tabletMode = getResources().getBoolean(R.bool.tabletMode);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        mScanfragment = new ScanFragment();
        // Called directly so the fragment's callback points at this activity before any clicks
        // arrive; it throws if this activity stops implementing ScanFragment.callback.
        mScanfragment.onAttach(this);
        mStorage = new StorageHelper(getApplicationContext());
        // Registers this activity as the receiver of StorageHelper results, which is how
        // onAllBluetoothEntriesLoaded is reached after each scan start.
        mStorage.onAttach(this);
        mSavedDevices = new ArrayList<>();

        fragmentTransaction.add(R.id.scan_fragment_container, mScanfragment);

        if(tabletMode){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            IdleFragment idleFragment = new IdleFragment();
            fragmentTransaction.add(R.id.idle_fragment_container,idleFragment);

        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        fragmentTransaction.commit();

        getSupportActionBar().setTitle(R.string.title_devices);

        mHandler = new Handler();

        // Requested before any scan runs, because Android delivers BLE scan results only when
        // location permission has been granted.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_COARSE_LOCATION);

        // finish() only schedules the close, so onCreate keeps running into the adapter checks
        // below.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter==null){
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            // Returns so the sensor and preference setup are skipped; after finish() in onCreate,
            // Android goes straight to onDestroy, so onResume never reaches the null adapter.
            return;
        }

        mSensorManager = (SensorManager)getSystemService( Context.SENSOR_SERVICE );

        // A missing magnetometer only warns the user and the activity keeps running.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null){
            debug(Constants.STRINGS.COMPASS_NA);
            showMagnetometerNotAvailable();
        }




        mPreferences = getApplicationContext().getSharedPreferences("preferences", MODE_PRIVATE);

        // When the auto-connect flag is set, the stored address is compared with every scan result
        // in mLeScanCallback.
        if( mPreferences.getBoolean(Constants.VALUES.AUTO_CONN_SETTINGS, false))
            lastConnected = mPreferences.getString(Constants.VALUES.AUTO_CONN_ADDRESS, "");


    }


    /**
     * Shows a modal alert that can be dismissed only with its Ok button, because back-press and
     * outside touches are disabled.
     */
    public void showMagnetometerNotAvailable()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Magnetic sensor unavailable!\r\n");
        builder.setPositiveButton(Constants.STRINGS.OKAY, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });


        final AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        alert.show();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Declining the Bluetooth-enable prompt closes the scan screen, since no scan can run with
        // the adapter off; other results go to the default handling.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED)
        {
            finish();
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    protected void onResume() {
        super.onResume();

        // When Bluetooth is off, this launches the system enable prompt; its answer arrives in
        // onActivityResult.
        if(!mBluetoothAdapter.isEnabled()){
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);

        }

        // A scan starts on every resume, including a return from MainActivity; onPause has already
        // cleared the list.
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScanfragment.clearList();
    }

    /**
     * With enable true, it schedules the stop after SCAN_PERIOD, resets the list and buttons, asks
     * storage for saved devices and then starts the radio scan. With false it stops at once; the
     * timed runnable applies the same idle UI state.
     */
    private void scanLeDevice(final boolean enable){
        // An earlier scan's pending stop would otherwise end the next scan early.
        mHandler.removeCallbacksAndMessages(null);
        if(enable){
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mScanfragment.showProgressBar(false);
                    mScanfragment.activateScanButton(true);
                    mScanfragment.activateStopButton(false);

                }
            }, SCAN_PERIOD);
            mScanning = true;
            mScanfragment.clearList();
            mScanfragment.showProgressBar(true);
            mScanfragment.activateScanButton(false);
            mScanfragment.activateStopButton(true);

            // Runs asynchronously; because the list was cleared just above, the saved-device
            // section that onAllBluetoothEntriesLoaded appends is not wiped.
            mStorage.getAllEntriesBluetooth();

            mBluetoothAdapter.startLeScan(mLeScanCallback);


        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanfragment.showProgressBar(false);
            mScanfragment.activateScanButton(true);
            mScanfragment.activateStopButton(false);

        }

    }

    /**
     * Called for every advertisement received, so one device is reported many times per scan;
     * repeats are dropped by MAC before they are added.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            String  btname = device.getName();
            String  btmac = device.getAddress();
            debug("Device Found!: " + device.getName() + " "  +device.getAddress() +"\r\n");
            // Devices with no advertised name are listed and passed on as "Unknown".
            if(btname==null)
                btname=Constants.STRINGS.UNKNOWN_DEVICE;

            // A match with the auto-connect address stops the scan and opens MainActivity
            // directly; the entry is still added to the list below.
            if( lastConnected.equals(btmac) ) {
                scanLeDevice(false);
                Intent intent = new Intent(ScanActivity.this, MainActivity.class);
                intent.putExtra(Constants.VALUES.BLE_DEVICE_NAME,btname);
                intent.putExtra(Constants.VALUES.BLE_MAC_ADDRESS,btmac);
                startActivity(intent);

            }
                    final ScanEntry entry = new ScanEntry(btname,btmac);

            // The list is changed only on the UI thread, through runOnUiThread, because the
            // adapter must be notified from there.
            if(!mScanfragment.containsScanEntry(entry))
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScanfragment.addEntry(entry);
                    }
                });

        }
    };

    @Override
    public void onScanButtonClick() {
        if(!mScanning)
            scanLeDevice(true);
    }

    @Override
    public void onStopButtonClick() {
        scanLeDevice(false);
    }

    @Override
    public void onItemClick(int position, View v) {

        // The position comes from the adapter, so it indexes the fragment's mixed list of
        // ScanEntry, ScanInactiveEntry and HeadlineEntry items.
        Object entryAtCurrentPos =  mScanfragment.getItemAtPosition(position);

        // The headline row names no device, so it opens nothing.
        if(entryAtCurrentPos == null || entryAtCurrentPos instanceof HeadlineEntry)
            return;

        String btname;
        String btmac;
        final Intent intent = new Intent(ScanActivity.this, MainActivity.class);

        if (entryAtCurrentPos instanceof ScanEntry) {
            ScanEntry scanEntry = (ScanEntry)entryAtCurrentPos;
            btname = scanEntry.getBluetoothName();
            btmac = scanEntry.getBluetoothMAC();

            // A live result is accepted only when its MAC starts with "00:18:DA". For example,
            // "00:18:DA:12:34:56" passes, while "01:AB:8D:99:FF:35" shows the toast and nothing
            // opens. Saved entries below skip this check.
            if( !btmac.startsWith(Constants.BLE.MAC_FILTER) )
            {
                Toast.makeText(getApplicationContext(), Constants.STRINGS.SELECT_ONLY_MARLINS, Toast.LENGTH_LONG).show();
                return;
            }

            intent.putExtra(Constants.VALUES.BLE_DEVICE_NAME,btname);
            intent.putExtra(Constants.VALUES.BLE_MAC_ADDRESS,btmac);

        }
        else if (entryAtCurrentPos instanceof ScanInactiveEntry) {
            ScanInactiveEntry scanInactiveEntry = (ScanInactiveEntry)entryAtCurrentPos;
            btname = scanInactiveEntry.getBluetoothName();
            btmac = scanInactiveEntry.getBluetoothMAC();

            intent.putExtra(Constants.VALUES.BLE_DEVICE_NAME,btname);
            intent.putExtra(Constants.VALUES.BLE_MAC_ADDRESS,btmac);

        }


        // Stops the radio scan before leaving; the delayed stop runnable still fires later and
        // resets the buttons.
        if(mScanning){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }

        startActivity(intent);
    }

    @Override
    public void onItemLongClick(int position, View v) {

    }

    /**
     * Writes to standard output, which Android routes to logcat.
     */
    public void debug(Object o){
        System.out.println(o.toString());
    }

    @Override
    public void onNewDataAvailable() {

    }

    @Override
    public void onNewEntry(MsgEntity entry) {

    }

    @Override
    public void onEmergencyAcknowledged(String blueid) {

    }

    @Override
    public void onEntryLoadedWithBlueid(MsgEntity entry) {

    }

    @Override
    public void onAllMinimalEntriesLoaded(List<MsgEntityMinimal> entries) {

    }

    @Override
    public void onAllBluetoothEntriesLoaded(final List<MsgEntityBluetooth> entries) {
        // Runs on the UI thread because the adapter must be notified there. The headline is added
        // even when entries is empty, and saved devices follow any live results in storage order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeadlineEntry header = new HeadlineEntry(Constants.STRINGS.SAVED_EMERGENCIES_HEADLINE);
                mScanfragment.addEntryAtEnd(header);

                for (MsgEntityBluetooth current: entries) {
                    ScanInactiveEntry entry = new ScanInactiveEntry(current.getBluetoothName(), current.getBluetoothMAC());
                    mScanfragment.addEntryAtEnd(entry);

                }


            }
        });

    }


}
