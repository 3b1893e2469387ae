/*
 * Runs as a foreground Android service that holds a Bluetooth LE link to one device, turns its
 * traffic into node records, and pushes display data to the app through local broadcasts.
 * onStartCommand dispatches on the intent action: the start action connects, registers the
 * receiver and schedules the handler jobs, and the stop action undoes them. GATT and screen events
 * arrive in mGattUpdateReceiver. Incoming data is passed to MsgProcessor, and CmdProcessor and
 * StorageHelper report back through the callback methods this class implements. Shared state such
 * as the connection flag, the antenna position, the visible fragment and the selected blueid
 * decides what each callback refreshes and broadcasts.
 */
package com.torlelia.marlin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Random;

/**
 * One instance is the callback target for MsgProcessor, CmdProcessor, StorageHelper and the sensor
 * framework, so all their results pass through the fields below. Everything runs on the handler
 * thread created in onCreate and on the main-thread receivers.
 */
public class ForegroundService extends Service implements MsgProcessor.Callback,CmdProcessor.Callback,StorageHelper.Callback,SensorEventListener {

    private static final String LOG_TAG = "ForegroundService";
    /**
     * Set and cleared only by the GATT connected and disconnected broadcasts; every scheduled
     * write and notify step checks it first.
     */
    private Boolean mConnected = false;
    /**
     * Set on disconnect so that maintenance schedules reconnect; cleared as soon as any data
     * arrives again.
     */
    private Boolean mReconnect = false;
    private BLEservice mBLEservice;
    private MsgProcessor mMsgProcess;
    private CmdProcessor mCmdProcess;
    private StorageHelper mStorageHelper;
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    private Util mUtility;
    private NotificationManager mNotificationManager;
    private String mDeviceAddress;
    private String mDeviceName;
    private String mSelectedBlueid;
    private SensorManager mSensorManager;
    /**
     * The pair 200.0/200.0 is checked in onEntryLoadedWithBlueid to hide the direction arrow until
     * a real GPS fix replaces it.
     */
    private double mAntennaLat=200.0; //init not valid
    private double mAntennaLon=200.0; //init not valid
    private double mAntennaSpeed=0.0;
    private String mAntennaId="N/A";
    /**
     * Set by onAntennaAlive and onAntennaDataReceived, and cleared by maintenance at each check
     * window, so it stays true only if the antenna reported during the last window.
     */
    private boolean mAntennaActive=false;
    private boolean mGattReceiverRegistered;
    private SharedPreferences mPreferences;
    /**
     * Set by the first lost-antenna alert; nothing in this class sets it back to false.
     */
    private boolean alertOnce=false;
    /**
     * Counts maintenance runs; when it reaches 6 the antenna liveness check runs and the count
     * wraps.
     */
    private int antennaTimeOut=0;
    /**
     * Set by onBLECMDReceived, which ends the repeating requestFirmwareInfo loop.
     */
    private boolean fwCodeReceived=false;
    /**
     * Holds the FRAGMENT_TAG value last reported by the UI; most refresh and compass decisions
     * branch on it.
     */
    private int mVisibleFragment;
    /**
     * Latest raw sensor vectors, combined in onSensorChanged into mRotationMatrix and then into
     * mOrientationAngles, where index 0 is the azimuth in radians.
     */
    private final float[] mAccelerometerReading = new float[3];
    private final float[] mMagnetometerReading = new float[3];

    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];


    @Override
    public void onCreate() {
        // Collaborators are built before any intent arrives, because every branch of
        // onStartCommand expects them to exist. StorageHelper gets this service as its callback
        // through onAttach.
        super.onCreate();
        mBLEservice = new BLEservice(this);
        mMsgProcess = new MsgProcessor(this);
        mCmdProcess = new CmdProcessor(this);
        mUtility = new Util();
        mStorageHelper= new StorageHelper(getApplicationContext());
        mStorageHelper.onAttach(this);
        mPreferences= getApplicationContext().getSharedPreferences("preferences",Context.MODE_PRIVATE);
        mHandler = new Handler();
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mNotificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // ignores.
        if (intent != null) {
            if (intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {
                // startForeground must run early in the start branch so the service is promoted
                // before the slower Bluetooth setup.
                startForegroundService();
                if(!mBLEservice.initialize()){
                    debug("Unable to initialize Bluetooth");
                }

                mDeviceAddress = intent.getStringExtra(Constants.VALUES.BLE_MAC_ADDRESS);
                mDeviceName =intent.getStringExtra(Constants.VALUES.BLE_DEVICE_NAME);
                // Entries are loaded for the chosen device address, so every database call below
                // is scoped by mDeviceAddress.
                mStorageHelper.loadAllEntries(mDeviceAddress);

                mBLEservice.connect(mDeviceAddress);

                // Register for broadcasts from the GattServer
                LocalBroadcastManager.getInstance(this).registerReceiver(
                        mGattUpdateReceiver,
                        makeGattIntentFilter());
                // Screen on/off are system broadcasts, which never reach a local receiver.
                registerReceiver(mGattUpdateReceiver, makeGattIntentFilter());
                // Guards the stop branch, which unregisters from both the local manager and the
                // context.
                mGattReceiverRegistered=true;
                // Delays are staggered: notifications are enabled at 2.5 s, and the first firmware
                // request follows at 3.5 s. maintenance first runs after one TIMEOUT_MS and then
                // reschedules itself.
                mHandler.postDelayed(setCharacteristicNotify, 2500);
                mHandler.postDelayed(maintenance, Constants.ANTENNA.TIMEOUT_MS);
                mHandler.postDelayed(requestFirmwareInfo, 3500);

                mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                // Without a magnetometer the compass cannot work, so MainActivity is opened with a
                // flag that tells it so. The service keeps running either way.
                if(mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)==null){
                    debug(Constants.STRINGS.COMPASS_NA);
                    Intent activityIntent = new Intent(this, MainActivity.class);
                    activityIntent.setAction(Constants.ACTION.MAIN_ACTION);
                    activityIntent.putExtra(Constants.VALUES.COMPASS_NOT_AVAILABLE,true);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(activityIntent);
                }

            }else if(intent.getAction().equals(Constants.ACTION.NOTIFICATION_UPDATE_ACTION)){
                // Redraws the ongoing notification with new text under the same id, so it replaces
                // the existing one instead of adding another.
                String messageText=intent.getExtras().getString(Constants.VALUES.NOTIFICATION_TEXT);
                updateNotification(messageText);

            }else if (intent.getAction().equals(Constants.ACTION.STOPFOREGROUND_ACTION)) {
                // The database is saved before teardown. After this branch mBLEservice is null,
                // which is why the delayed write in onTransmitMsgBLE checks for null.
                mStorageHelper.saveDB();

                mBLEservice.disconnect();
                mBLEservice=null;
                if(mGattReceiverRegistered){
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mGattUpdateReceiver);
                    unregisterReceiver(mGattUpdateReceiver);
                    mGattReceiverRegistered=false;
                }

                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                // Every handler job is cancelled so no runnable runs against the released state
                // after stopSelf.
                mHandler.removeCallbacks(maintenance);
                mHandler.removeCallbacks(setCharacteristicNotify);
                mHandler.removeCallbacks(requestFirmwareInfo);
                mHandler.removeCallbacks(reconnect);

                activateCompass(false);
                stopForeground(true);
                stopSelf();

            }else if(intent.getAction().equals(Constants.ACTION.NOTIFY_ACTION)){
                // Only acts while connected; when disconnected the request is dropped and not
                // queued.
                if(mConnected){
                    mBLEservice.setCharacteristicNotification(true);
                }
            }else if(intent.getAction().equals(Constants.ACTION.CONFIRM_ACTION)){
                // Silences any looping alarm, marks the selected node acknowledged for this
                // device, and then redraws the visible fragment.
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                mStorageHelper.setAcknowledged(mSelectedBlueid,true,mDeviceAddress);
                onVisibleFragmentChanged();
            }else if(intent.getAction().equals(Constants.ACTION.SEND_ACTION)){
                // The message is built as one hex string from fixed pieces and then converted to
                // bytes by Util before the write.
                String msg="01020100";
                String cmdHex="05"; //get node infos
                msg=msg.concat(cmdHex);
                String blueIdHex="00176c2d";
                msg=msg.concat(blueIdHex);
                String amountHex="03";
                msg=msg.concat(amountHex);
                mBLEservice.writeCharacteristic(mUtility.hexStringToByteArray(msg));

            }else if(intent.getAction().equals(Constants.ACTION.SPAWN_ACTION)){
                //spawns a random test node near the antenna position
                String[] blueIds={"0012F642","001925A2","001235F2","001485C9"};
                String[] nicks ={"KAREN","JOHN","TOM","SUSAN"};
                Random rnd= new Random();
                // nextInt(4) picks an index 0..3 into both arrays, so blueId and nick always
                // match. Each offset is in [0, 0.01) degrees added to the antenna position.
                int spawnNumber=rnd.nextInt(4);
                int homeSpawn;
                boolean sosCompute;

                float diffOffsetLat=rnd.nextFloat()/100;
                float diffOffsetLon=rnd.nextFloat()/100;

                //0=karen
                //1 john
                //2 tom
                //3 susan

                homeSpawn=3;
                // Indices 0 and 1 get sos true and home false (homeSpawn becomes 0); indices 2 and
                // 3 get sos false and home true. For example, index 2 leaves homeSpawn at 3, so
                // homeSpawn!=0 passes true.
                sosCompute=true;
                if(spawnNumber==2 || spawnNumber==3)
                    sosCompute=false;
                else
                    homeSpawn=0;
                // The two literal 2 values sit in the argument positions where saveNodeInfo passes
                // bat and rssi.
                mStorageHelper.saveNodeInfoToDatabase(mDeviceAddress,mDeviceName,blueIds[spawnNumber],
                        nicks[spawnNumber],(float)(mAntennaLat+diffOffsetLat),(float)(mAntennaLon+diffOffsetLon),
                        2,2,sosCompute,homeSpawn!=0,false,System.currentTimeMillis());

            }else if(intent.getAction().equals(Constants.ACTION.FRAGMENT_VISIBLE_ACTION)){
                // Defaults to -1 when the extra is missing, and the blueid may be null.
                // onVisibleFragmentChanged handles a null blueid by not loading details.
                mVisibleFragment = intent.getIntExtra(Constants.VALUES.FRAGMENT_ID, -1);
                mSelectedBlueid = intent.getStringExtra(Constants.VALUES.DETAIL_FRAGMENT_BLUEID);
                onVisibleFragmentChanged();

            }else if(intent.getAction().equals(Constants.ACTION.DELETE_ALL_ACTION)){
                // The selection is dropped along with the table, so later refreshes do not query a
                // deleted node.
                mSelectedBlueid=null;
                mStorageHelper.clearTable();

            }else if(intent.getAction().equals(Constants.ACTION.CONFIRM_ANTENNA_LOST)){
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }else if(intent.getAction().equals(Constants.ACTION.AUTO_CONN_SETTINGS_ACTION)){
                // When enabled, the current device address is stored with the flag; when disabled,
                // the address is cleared to an empty string.
                boolean value=intent.getBooleanExtra(Constants.VALUES.AUTO_CONN_SETTINGS,false);
                SharedPreferences.Editor editor = mPreferences.edit();

                if(value){
                    editor.putBoolean(Constants.VALUES.AUTO_CONN_SETTINGS,true);
                    editor.putString(Constants.VALUES.AUTO_CONN_ADDRESS,mDeviceAddress);
                }
                else{
                    editor.putBoolean(Constants.VALUES.AUTO_CONN_SETTINGS,false);
                    editor.putString(Constants.VALUES.AUTO_CONN_ADDRESS,"");
                }

                editor.apply();
                editor.commit();
            }else if(intent.getAction().equals(Constants.ACTION.ANTENNA_MODE_SETTINGS_ACTION)){
                boolean value=intent.getBooleanExtra(Constants.VALUES.ANTENNA_MODE_SETTING,false);
                // The setting is only sent while connected. Turning the mode off also marks the
                // antenna inactive at once, without waiting for the next maintenance window.
                if(mConnected){
                    if(value){
                        mBLEservice.writeCharacteristic(mUtility.hexStringToByteArray("01"+"F0F0F0F0"));
                    }else{
                        mBLEservice.writeCharacteristic(mUtility.hexStringToByteArray("01"+"0F0F0F0F"));
                        mAntennaActive=false;
                    }
                }
            }
        }
        return START_STICKY;
    }


    private void startForegroundService(){
        // Uses the same notification id as updateNotification, so later text changes replace this
        // notification.
        startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                getNotification("Service is running,disconnect to close"));
    }

    private Notification getNotification(String content) {

        // Tapping the notification reopens MainActivity in a fresh task, because of NEW_TASK
        // combined with CLEAR_TASK.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher_round);

// Notification channels exist only from API 26. The channel is created once and reused by id, and
// older versions ignore the channel id given to the builder.
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // check for sdk version greater'er then 26
    if (mNotificationManager.getNotificationChannel("marlin_messages") == null) {
        NotificationChannel channel = new NotificationChannel("marlin_messages", "Marlin", NotificationManager.IMPORTANCE_DEFAULT);
        mNotificationManager.createNotificationChannel(channel);
    }


}
 // setOngoing keeps the notification from being swiped away, and setOnlyAlertOnce stops each text
 // update from sounding again.
 Notification notification=new NotificationCompat.Builder(this,"marlin_messages")
        .setContentTitle("Marlin")
        .setTicker("Marlin")
        .setContentText(content)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true)
        .setChannelId("marlin_messages")
        .setSmallIcon(R.mipmap.ic_launcher_round)
        .setContentIntent(pendingIntent)
        .setOngoing(true)
        .build();

        return notification;
    }

    private void sendMSGFromServiceToUI(String msg) {

         // The string is round-tripped through getBytes and new String using the platform default
         // charset, so the UI receives the same text that MsgProcessor gets.
         broadcastUpdate(Constants.ACTION.DATA_AVAILABLE_ACTION,msg.getBytes());

    }

    private void updateNotification(String content) {

        Notification notification = getNotification(content);
        mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
    }

    /**
     * Each broadcastUpdate overload sends only through LocalBroadcastManager, so only receivers in
     * this app process get these intents.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action,Bundle extras) {
        final Intent intent = new Intent(action);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastUpdate(Intent intent) {

            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    private void broadcastUpdate(final String action,byte[] bytes) {
        final Intent intent = new Intent(action);
        // A null or empty payload still sends the action, just without EXTRA_DATA.
        if (bytes != null && bytes.length > 0) {
            intent.putExtra(Constants.VALUES.EXTRA_DATA,new String(bytes));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only by startService
        // intents.
        return null;
    }


    private Runnable requestFirmwareInfo = new Runnable() {
        @Override
        public void run() {
            // Repeats every 2 s while connected until onBLECMDReceived sets fwCodeReceived. A
            // disconnect stops the loop, and nothing here restarts it.
            if(mConnected && !fwCodeReceived){
                String hexString="0122222222";
                mBLEservice.writeCharacteristic(mUtility.hexStringToByteArray(hexString));
                mHandler.postDelayed(requestFirmwareInfo, 2000);
            }
        }
    };

    private Runnable setCharacteristicNotify = new Runnable() {
        @Override
        public void run() {
            // Posted once after the start action. A later disconnect is handled through reconnect
            // instead.
            if(mConnected){
                debug("GATT: set notify");
                mBLEservice.setCharacteristicNotification(true);
            }
        }
    };

    private Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            // Only re-enables notifications, and only if the connected broadcast has already come
            // back; it never calls connect itself.
            if(mConnected){
                mBLEservice.setCharacteristicNotification(true);
            }
        }
    };

    private Runnable maintenance = new Runnable() {
        @Override
        public void run() {
            // Runs every maintenance cycle while mReconnect is true, so reconnect attempts repeat
            // every TIMEOUT_MS until data arrives again.
            if(mReconnect){
                debug("try to reconnect...");
                mHandler.postDelayed(reconnect, 1500);
            }

            // Trace from 0: runs with counts 0 to 5 only increment, so the seventh run sees 6 and
            // checks. After that, 6%6 is 0 and then 1, so the check repeats every sixth run. A
            // window of six TIMEOUT_MS periods with no alive or GPS report counts as lost.
            if(antennaTimeOut>=6){
                // If no report cleared the flag during the window, the antenna is treated as lost.
                // Otherwise the flag is reset so the next window has to prove activity again.
                if(!mAntennaActive){
                    mAntennaActive=false;
                    if(mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_FRAGMENT || mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT){
                        updateAntennaInfo();
                    }
                    if(!alertOnce){
                        alertOnce=true;
                        onAntennaInactiveAlert();
                    }
                }else
                    mAntennaActive=false;

                antennaTimeOut=antennaTimeOut%6;
                // The detail view is refreshed on the same period, so its ACTIVE/INACTIVE contact
                // label can change with no new data.
                if((mVisibleFragment==Constants.FRAGMENT_TAG.DETAIL_FRAGMENT || mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT) && mSelectedBlueid!=null)
                    mStorageHelper.getEntryWithBlueId (mSelectedBlueid,mDeviceAddress);
                mStorageHelper.saveDB(); //periodically persist the db
            }
            antennaTimeOut++;

            // Buffered commands are handled only while connected; while disconnected they stay in
            // CmdProcessor's buffer until a later cycle.
            if(mConnected){
                mCmdProcess.processCmdBuffer();
            }
            mHandler.postDelayed(this, Constants.ANTENNA.TIMEOUT_MS);
        }
    };

    private void onAntennaInactiveAlert() {

        // The activity is launched before the sound, so the alert screen shows even if audio setup
        // throws.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Constants.ACTION.MAIN_ACTION);
        intent.putExtra(Constants.VALUES.ANTENNA_LOST, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        try {
            // The resource URI is built from the package name and the raw resource id.
            Uri soundfile = Uri.parse("android.resource://com.torlelia.marlin/"+R.raw.lost);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, soundfile);
            AudioManager aManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            // The alarm only plays when the alarm stream volume is nonzero. Otherwise the player
            // is created but never started. It loops until a confirm, antenna.lost or stop action,
            // or the next alert, releases it.
            if (aManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The same receiver instance is registered twice. The GATT actions arrive through the
            // local manager and the screen actions through the system.
            if ("com.torlelia.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                debug("GATT: connected");
                mConnected = true;
            } else if ("com.torlelia.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                debug("GATT: disconnected");
                mConnected = false;
                // Marking the antenna inactive and redrawing right away shows the loss before the
                // next maintenance window.
                mReconnect=true;
                mAntennaActive=false;
                updateAntennaInfo();

            } else if ("com.torlelia.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                debug("GATT: services discovered");
            } else if ("com.torlelia.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                debug("GATT:received data");
                // Any received data counts as proof the link works again, which ends the reconnect
                // attempts.
                mReconnect=false;
                sendMSGFromServiceToUI(intent.getStringExtra("com.torlelia.bluetooth.le.EXTRA_DATA"));
                // The same payload goes both raw to the UI and to MsgProcessor for parsing.
                mMsgProcess.process(intent.getStringExtra("com.torlelia.bluetooth.le.EXTRA_DATA"));
            }else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                activateCompass(false); //save battery on screen off
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Only fragments that show a direction want the compass back; other fragments
                // leave it off after the screen turns on.
                if(mVisibleFragment==Constants.FRAGMENT_TAG.DETAIL_FRAGMENT || mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)
                    activateCompass(true);
            }
        }
    };

    private static IntentFilter makeGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torlelia.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.torlelia.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.torlelia.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.torlelia.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        return intentFilter;
    }

    private void CompassUpdate() {
       // Orientations are broadcast only to fragments that show the compass. Computation still
       // runs whenever the sensors are registered.
       if(mVisibleFragment==Constants.FRAGMENT_TAG.DETAIL_FRAGMENT || mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT){
           Intent intent=new Intent();
           intent.setAction(Constants.ACTION.COMPASS_ORIENTATION_ACTION);
           // getOrientation gives an azimuth from -pi to pi. After converting to degrees, adding
           // 360 and taking mod 360, -90 becomes 270 and 45 stays 45, so the result is always in
           // [0, 360).
           double degree=(Math.toDegrees(mOrientationAngles[0])+360)%360;
           intent.putExtra(Constants.VALUES.COMPASS_ORIENTATION,(float)degree);
           broadcastUpdate(intent);
       }
    }

    /**
     * Decides which data to reload and whether the compass sensors run. It is called when the UI
     * reports a new fragment and after an acknowledgement.
     */
    private void onVisibleFragmentChanged() {

        if(mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_FRAGMENT){
            mStorageHelper.getAllEntriesMinimal(mDeviceAddress);
            updateAntennaInfo();//fills in the main fragment (blue antenna) view

            activateCompass(false);
        }else if(mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT){
            mStorageHelper.getAllEntriesMinimal(mDeviceAddress);
            updateAntennaInfo();//fills in the main fragment (blue antenna) view
            // The tablet layout shows the list and the detail together, so details and compass
            // start only once a node is selected.
            if(mSelectedBlueid!=null) {
                mStorageHelper.getEntryWithBlueId(mSelectedBlueid,mDeviceAddress);
                activateCompass(true);
            }

        }else if(mVisibleFragment==Constants.FRAGMENT_TAG.DEBUG_FRAGMENT){
           activateCompass(false);
        }else if(mVisibleFragment==Constants.FRAGMENT_TAG.DETAIL_FRAGMENT){
            if(mSelectedBlueid!=null){
                mStorageHelper.getEntryWithBlueId(mSelectedBlueid,mDeviceAddress);
                activateCompass(true);
            }
        }else{
            // Any unknown id, including the -1 default, switches the sensors off.
            activateCompass(false);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own sensor's vector. The orientation always uses the newest
        // accelerometer and magnetometer values, even if one of them is stale.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(
                    event.values,
                    0,
                    mAccelerometerReading,
                    0,
                    mAccelerometerReading.length
            );
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(
                    event.values,
                    0,
                    mMagnetometerReading,
                    0,
                    mMagnetometerReading.length
            );
        }

        // only compute the orientation on every third sensor event
        if(sensorReadout>=3){
            // Starting from 0, events with counts 0, 1 and 2 only increment, so the first
            // orientation comes on the fourth event. The count then wraps to 0 and becomes 1, and
            // every third event after that computes again.
            sensorReadout=sensorReadout%3;
            // getRotationMatrix returns false when the readings are unusable, for example when
            // both vectors are still zero at startup. That return value is not checked here.
            SensorManager.getRotationMatrix(mRotationMatrix, null,
                    mAccelerometerReading, mMagnetometerReading);

            SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
            CompassUpdate();

        }

        sensorReadout++;


    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}


    /**
     * Counter for onSensorChanged; it is kept between activations because activateCompass does not
     * reset it.
     */
    private int sensorReadout=0;
    private void activateCompass(boolean active) {

        // Both sensors are needed for getRotationMatrix; one that is missing is skipped silently.
        // Deactivation unregisters this listener from every sensor at once.
        if (active) {
            Sensor acc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (acc != null)
                mSensorManager.registerListener(this, acc, SensorManager.SENSOR_DELAY_NORMAL);

            Sensor mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (mag != null)
                mSensorManager.registerListener(this,mag, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            if(mSensorManager!=null)
                mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onCmdReceived(Cmd cmd) {
        // Hands a parsed command from MsgProcessor on to CmdProcessor.
        mCmdProcess.processCmd(cmd);
    }

    @Override
    public void onTransmitMsgBLE(final String[] array) {
        StringBuilder builder = new StringBuilder();
        // The array pieces are joined in order into one hex string, which is converted to bytes
        // only when the delayed write runs.
        for(String s:array) {
            builder.append(s);
        }
        final String message=builder.toString();

        // The write waits 10 s. By then the service may have been stopped, hence the null check on
        // mBLEservice inside.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mBLEservice!=null){
                    mBLEservice.writeCharacteristic(mUtility.hexStringToByteArray(message));
                }
            }
        }, 10000);
    }

    @Override
    public void onBLECMDReceived(boolean antennaMode) {
            SharedPreferences.Editor editor = mPreferences.edit();
            // Receiving this reply ends the requestFirmwareInfo loop. The reported antenna mode is
            // stored under the same key that the UI sends back with ANTENNA_MODE_SETTINGS_ACTION.
            fwCodeReceived=true;
            if(antennaMode)
                editor.putBoolean(Constants.VALUES.ANTENNA_MODE_SETTING,true);
            else
                editor.putBoolean(Constants.VALUES.ANTENNA_MODE_SETTING,false);

            editor.apply();
            editor.commit();

    }

    @Override
    public void onSendCommand(Cmd cmd) {
        mMsgProcess.prepare(cmd);
    }

    @Override
    public void saveNodeInfo(Cmd cmd) {
        // The check uses exact class equality and not instanceof, so only objects whose runtime
        // class is exactly CmdNodeInfo are saved.
        if(cmd.getClass()==CmdNodeInfo.class)
            mStorageHelper.saveNodeInfoToDatabase(mDeviceAddress,mDeviceName,((CmdNodeInfo)cmd).blueId,
                    ((CmdNodeInfo)cmd).nick,((CmdNodeInfo)cmd).lat,((CmdNodeInfo)cmd).lon,
                    ((CmdNodeInfo)cmd).bat,((CmdNodeInfo)cmd).rssi,((CmdNodeInfo)cmd).sos,
                    ((CmdNodeInfo)cmd).home,false,System.currentTimeMillis());
    }

    @Override
    public String getBlueId() {
        // Returns null while mAntennaId still holds the N/A default, that is until
        // onBlueidReceived has set it.
        if(mAntennaId.equals("N/A"))
          return null;
        else
          return (mAntennaId);
    }

    @Override
    public void onAntennaAlive() {
        // A keep-alive keeps the antenna active for the current maintenance window and refreshes
        // the antenna panel when it is visible.
        mAntennaActive=true;
        if(mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_FRAGMENT || mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT){
            updateAntennaInfo();
        }
    }

    @Override
    public void onAntennaDataReceived(CmdGpsInfo cmd) {
        // A null command is ignored. Otherwise the position and speed are replaced, and the
        // sentinel 200.0 values are gone after the first fix.
        if(cmd!=null) {
            this.mAntennaLat = cmd.getLat();
            this.mAntennaLon = cmd.getLon();
            this.mAntennaSpeed = cmd.getSpeed();
            mAntennaActive=true;
            if(mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_FRAGMENT || mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)
               updateAntennaInfo();
        }
    }

    public void updateAntennaInfo() {

        // A null result from Util makes both the position and the speed show N/A, so a speed is
        // never shown without a position.
        String latLon=mUtility.degreeToDegreeMinuteSecondsString(mAntennaLat,mAntennaLon,true);
        // Zero-padded to width 4 with one decimal, so 7.4 gives 07.4 km/h and 12.0 gives 12.0
        // km/h.
        String speed=String.format("%04.1f km/h", mAntennaSpeed);

        Intent intent=new Intent();
        if(latLon==null) {
            latLon = "N/A\n";
            speed="N/A";
        }
        intent.setAction(Constants.ACTION.FILL_BASE_INFO_ACTION);
        intent.putExtra(Constants.VALUES.BASE_NAME,mDeviceName);
        intent.putExtra(Constants.VALUES.BASE_GPS,latLon);
        intent.putExtra(Constants.VALUES.BASE_SPEED,speed);
        intent.putExtra(Constants.VALUES.BASE_ID,mAntennaId);
        // The status reflects only mAntennaActive; the connection state affects it only because a
        // disconnect clears the flag.
        if(mAntennaActive)
            intent.putExtra(Constants.VALUES.BASE_STATUS,"ACTIVE");
        else
            intent.putExtra(Constants.VALUES.BASE_STATUS,"INACTIVE");

        broadcastUpdate(intent);
    }

    @Override
    public void onUpdateDb() {

    }

    @Override
    public void onBlueidReceived(String blueid) {
        mAntennaId =blueid;
    }

    @Override
    public void onValidPositionReceived(String blueId) {
        mStorageHelper.isSOSHomeAcknowledged(blueId,mDeviceAddress); //update the data base
    }

    @Override
    public void onEmergencyReceived(String blueId) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Constants.ACTION.MAIN_ACTION);
        intent.putExtra(Constants.VALUES.EMERGENCY, true);
        intent.putExtra(Constants.VALUES.EM_BLUEID,blueId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        try {
            Uri soundfile = Uri.parse("android.resource://com.torlelia.marlin/"+R.raw.beeps);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(this, soundfile);
            AudioManager aManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            if (aManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //From database-------------------------------------
    @Override
    public void onNewDataAvailable() {
        // Reloads only what the visible fragment shows. Other fragments, such as debug, trigger no
        // query.
        if (mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_FRAGMENT) {
            mStorageHelper.getAllEntriesMinimal(mDeviceAddress);
        }else if(mVisibleFragment==Constants.FRAGMENT_TAG.DETAIL_FRAGMENT){
            if(mSelectedBlueid!=null)
              mStorageHelper.getEntryWithBlueId(mSelectedBlueid,mDeviceAddress);
        }else if(mVisibleFragment==Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT){
            mStorageHelper.getAllEntriesMinimal(mDeviceAddress);
            if(mSelectedBlueid!=null)
               mStorageHelper.getEntryWithBlueId(mSelectedBlueid,mDeviceAddress);
        }
    }

    @Override
    public void onNewEntry(MsgEntity entity) {
        mCmdProcess.newEntry(entity);
    }

    @Override
    public void onEmergencyAcknowledged(String blueId) {
        mCmdProcess.acknowledgeSOSHome(blueId);
    }

    @Override
    public void onAllMinimalEntriesLoaded(List<MsgEntityMinimal> list) {

        // Each entity is sent as its own broadcast with its own extras. An empty or null list
        // sends one broadcast with no extras, so the UI can clear its list.
        if (list != null && list.size() > 0 ) {
            for (MsgEntityMinimal entity : list) {
                Bundle extras = new Bundle();
                // Distance and bearing are measured from the antenna position, so they depend on
                // the antenna fix and not on this phone.
                int distance=mUtility.distance(mAntennaLat,mAntennaLon,entity.getLat(),entity.getLon());
                double bearingD=mUtility.bearing(mAntennaLat,mAntennaLon,entity.getLat(),entity.getLon());
                String unit="m";
                String bearing="°";

                String dStr=String.format("%d "+unit, distance);
                // Integer division truncates: 2500 m gives 2 km. Exactly 1000 m stays as 1000 m
                // because the test is strictly greater.
                if(distance>1000){//km
                    unit="km";
                    int dInKM=distance/1000;
                    dStr=String.format("%d "+unit, dInKM);
                }
                String bearingStr=String.format("%.2f "+bearing, bearingD);

                // A nick made only of twelve zeros is shown as NODE.
                String nick=entity.getNick();
                if(nick.equals("000000000000")) nick="NODE";
                // A distance or bearing of -1 from Util replaces the text with a blank; the list
                // uses a blank where the detail view uses N/A.
                if(distance==-1) dStr=" ";
                if(bearingD==-1) bearingStr=" ";
                //Set data
                extras.putString(Constants.VALUES.NODEINFO_NAME,nick);
                extras.putString(Constants.VALUES.NODEINFO_BLUEID,entity.getBlueId());
                extras.putString(Constants.VALUES.NODEINFO_DISTANCE,dStr);
                extras.putString(Constants.VALUES.NODEINFO_BEARING,bearingStr);
                extras.putBoolean(Constants.VALUES.NODEINFO_SOS,entity.isSos());
                extras.putBoolean(Constants.VALUES.NODEINFO_HOME,entity.isHome());
                extras.putBoolean(Constants.VALUES.NODEINFO_ACK,entity.isAcknowledged());
                broadcastUpdate(Constants.ACTION.FILL_MINIMAL_ENTRY_LIST, extras);
            }
        } else{
            broadcastUpdate(Constants.ACTION.FILL_MINIMAL_ENTRY_LIST);
        }
    }

    @Override
    public void onAllBluetoothEntriesLoaded(List<MsgEntityBluetooth> list) {
       //nothing to do
    }

    @Override
    public void onEntryLoadedWithBlueid(MsgEntity entity) {

        // A null entity, for example a blueid not in the table, produces no broadcast, so the
        // detail view keeps its last content.
        if (entity != null) {
            Bundle extras = new Bundle();
            int distance=mUtility.distance(mAntennaLat,mAntennaLon,entity.getLat(),entity.getLon());
            double bearingD=mUtility.bearing(mAntennaLat,mAntennaLon,entity.getLat(),entity.getLon());
            String unit="m";
            String bearing="°";

            String dStr=String.format("%d "+unit, distance);
            if(distance>1000){//km
                unit="km";
                int dInKM=distance/1000;
                dStr=String.format("%d "+unit, dInKM);
            }
            // Unlike the list, there is no space before the degree sign. The raw double is also
            // sent so the UI can rotate its arrow.
            String bearingStr=String.format("%.2f"+bearing, bearingD);

            String nick=entity.getNick();
            if(nick.equals("000000000000")) nick="NODE";
            if(distance==-1) dStr="N/A";
            if(bearingD==-1) bearingStr="N/A";
            //Set data
            String latLon=mUtility.degreeToDegreeMinuteSecondsString(entity.getLat(),entity.getLon(),true);
            extras.putString(Constants.VALUES.DETAIL_NAME,nick);
            extras.putString(Constants.VALUES.DETAIL_BLUEID,entity.getBlueId());
            extras.putString(Constants.VALUES.DETAIL_DISTANCE,dStr);
            extras.putString(Constants.VALUES.DETAIL_BEARING,bearingStr);
            extras.putDouble(Constants.VALUES.DETAIL_BEARING_DOUBLE, bearingD);
            // The arrow is hidden when either the antenna or the node still has the 200.0 sentinel
            // position, because the bearing would be meaningless.
            if((mAntennaLat==200.0 && mAntennaLon==200.0) || (entity.getLat()==200.0 && entity.getLon()==200.0))
                extras.putBoolean(Constants.VALUES.DETAIL_SHOW_ARROW,false);
            else
                extras.putBoolean(Constants.VALUES.DETAIL_SHOW_ARROW,true);

            if(latLon==null)
                extras.putString(Constants.VALUES.DETAIL_GPS,"N/A\n");
            else
                extras.putString(Constants.VALUES.DETAIL_GPS,latLon);
            // The ACK extra is only added when true, so receivers must treat a missing extra as
            // not acknowledged.
            if(entity.isAcknowledged())
                extras.putBoolean(Constants.VALUES.DETAIL_ACK,true);
            extras.putBoolean(Constants.VALUES.DETAIL_SOS,entity.isSos());
            extras.putBoolean(Constants.VALUES.DETAIL_HOME,entity.isHome());

            // Entries whose last timestamp is older than now minus ENTRY_INACTIVE_TIMEOUT are
            // labeled INACTIVE; the label is recomputed on each load.
            if(entity.getTimestamp()<(System.currentTimeMillis()-Constants.ANTENNA.ENTRY_INACTIVE_TIMEOUT))//no timestamp update for the last 25 minutes, node seems off
                extras.putString(Constants.VALUES.DETAIL_LAST_CONTACT,"INACTIVE");
             else
                extras.putString(Constants.VALUES.DETAIL_LAST_CONTACT,"ACTIVE");

            broadcastUpdate(Constants.ACTION.DETAIL_FILL_ACTION, extras);
        }
    }

    public void debug(Object msg) {
        // Writes to standard output through toString, so a null message throws.
        System.out.println(msg.toString());
    }
}
