/*
 * Hosts the app's screens as fragments and relays the user's actions to ForegroundService as
 * intents. On a phone, one container shows one fragment at a time. In tablet mode, the list or
 * tool pane sits in the side container and a detail or idle pane sits in the main container. Two
 * fields record what is shown: the code in mVisibleFragment and the node id in mSelectedBlueId.
 * After each navigation step both are sent to the service through onVisibleFragmentChanged. While
 * the activity is resumed, a local broadcast receiver takes data from the service and writes it
 * into whichever fragment those two fields say is showing.
 */
package com.torlelia.marlin;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Acts as the callback target for the debug, main, detail and settings fragments. Each callback
 * either switches fragments or sends the service one action string.
 */
public class MainActivity extends AppCompatActivity implements
        DebugFragment.Callback, MainFragment.Callback, DetailFragment.Callback, SettingsFragment.Callback {
    private static final String LOG_TAG = "MainActivity_1";

    /**
     * Serves as the support action bar. onDetailBackNavigation replaces its navigation click
     * listener while a phone detail page is open.
     */
    Toolbar mToolbar;

    /**
     * Read from the launching intent only when the service is not already running in the
     * foreground, then forwarded unchanged in the start intent. Either value may be null when the
     * extra is absent.
     */
    private String mDeviceName;
    private String mDeviceMac;

    // SensorManager
    private SensorManager mSensorManager;

    // the Fragments
    private DebugFragment mDebugFragment;
    /**
     * Each fragment is created once per onCreate and the same instance is reused by every later
     * transaction, so replacing a container re-adds an existing object rather than building a new
     * one.
     */
    private MainFragment mMainfragment;
    private DetailFragment mDetailFragment;
    private SettingsFragment mSettingsFragment;
    private IdleFragment mIdleFragment;

    /**
     * A new transaction is begun and committed within each navigation step, so the field never
     * carries pending work from one call to the next.
     */
    private FragmentManager mFragmentManager;
    private FragmentTransaction mFragmentTransaction;

    // 1 = debug, 2 = settings, 3 = main, 4 = detail, 5 = main (tablet)
    private int mVisibleFragment;
    /**
     * A null value means no node is selected. In tablet mode it decides whether the main container
     * gets DetailFragment or IdleFragment, and detail and compass broadcasts are dropped while it
     * is null.
     */
    private String mSelectedBlueId;

    /**
     * Read once from resources in onCreate. It chooses the locked orientation and which containers
     * every transaction touches.
     */
    boolean tabletMode;

    /**
     * When this is false, onCreateOptionsMenu returns false and the toolbar shows no menu. It is
     * cleared while a phone detail page shows the up arrow and set again when leaving it.
     */
    boolean showToolbarMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Every layout decision below branches on this flag, so it must be read before any
        // transaction.
        tabletMode = getResources().getBoolean(R.bool.tabletMode);

        if (tabletMode) {
            // Tablet mode always uses landscape for its two panes, and phone mode always uses
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The disconnect menu action relaunches this activity with this extra set and CLEAR_TASK.
        // Returning right after finish() means that instance creates no fragments, starts no
        // service and reports nothing.
        boolean serviceExit = getIntent().getBooleanExtra("Exit", false);
        if(serviceExit){
            finish();
            return;
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mDebugFragment = new DebugFragment();
        // Each of these fragments gets the activity through onAttach right away, before any
        // transaction adds it to a container.
        mDebugFragment.onAttach(this);

        mMainfragment = new MainFragment();
        mMainfragment.onAttach(this);

        mDetailFragment = new DetailFragment();
        mDetailFragment.onAttach(this);

        mSettingsFragment = new SettingsFragment();

        mIdleFragment = new IdleFragment();

        mFragmentManager = getSupportFragmentManager();

        showToolbarMenu = true;

        // open main Fragment on start
        if (!tabletMode) {
            // Phone start state: MainFragment fills the single container and the code becomes 3.
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.main_fragment_container, mMainfragment, "MainFragment");
            mFragmentTransaction.commit();
            mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
            mSelectedBlueId = null;
        } else {
            // Tablet start state: MainFragment in the side container, IdleFragment in the main
            // one, and code 5 with no selection.
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
            mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
            mFragmentTransaction.commit();
            mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
            mSelectedBlueId = null;
        }

        // start the foreground Service when Activity starts up and is not already running
        if (!isServiceRunningInForeground(this, ForegroundService.class)) {
            Intent activ_intent = getIntent();
            mDeviceName = activ_intent.getStringExtra(Constants.VALUES.BLE_DEVICE_NAME);
            mDeviceMac = activ_intent.getStringExtra(Constants.VALUES.BLE_MAC_ADDRESS);

            Intent serviceIntent = new Intent(this, ForegroundService.class);
            serviceIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
            serviceIntent.putExtra(Constants.VALUES.BLE_DEVICE_NAME, mDeviceName);
            serviceIntent.putExtra(Constants.VALUES.BLE_MAC_ADDRESS, mDeviceMac);

            // From API 26 onward, a service that must go foreground is started with
            // startForegroundService. Older releases use startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }

        // check if activity started because of an emergency, antenna loss or compass not available
        if (getIntent().getBooleanExtra(Constants.VALUES.EMERGENCY, false)) {
            // On a phone the detail page is pushed onto the back stack, so super.onBackPressed in
            // onBackPressed can pop it back to MainFragment.
            if (!tabletMode) {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.DETAIL_FRAGMENT;
                // The node id comes from the launch extra, so the detail page opens for that node.
                // It is null if the extra is missing.
                mSelectedBlueId = getIntent().getStringExtra(Constants.VALUES.EM_BLUEID);

                // turn the screen on, keep it on, show on top of the lock-screen and dismiss the keyguard
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // Tablet emergency keeps the list in the side pane and shows the detail pane
                // beside it. The code stays 5 and only the main container changes.
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                mSelectedBlueId = getIntent().getStringExtra(Constants.VALUES.EM_BLUEID);
                // turn the screen on, keep it on, show on top of the lock-screen and dismiss the keyguard
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (getIntent().getBooleanExtra(Constants.VALUES.ANTENNA_LOST, false)) {
            // Antenna loss resets to the plain main layout with no selection, wakes the screen the
            // same way, and then raises the alert.
            if (!tabletMode) {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_fragment_container, mMainfragment, "MainFragment");
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                mSelectedBlueId = null;
                // turn the screen on, keep it on, show on top of the lock-screen and dismiss the keyguard
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // show the alert with a short delay
                findViewById(R.id.main_fragment_container).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAntennaLostAlert();
                    }
                }, 150L);
            } else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                mSelectedBlueId = null;
                // turn the screen on, keep it on, show on top of the lock-screen and dismiss the keyguard
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // show the alert with a short delay
                findViewById(R.id.main_side_fragment_container).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showAntennaLostAlert();
                    }
                }, 150L);
            }
        } else if (getIntent().getBooleanExtra(Constants.VALUES.COMPASS_NOT_AVAILABLE, false)) {
            // The compass case only shows a dialog. It changes no layout and adds no window flags.
            showMagnetometerNotAvailable();
        }
        // Runs on every path that gets past the Exit check. For example, a phone emergency launch
        // reports code 4 with the launch blueid.
        onVisibleFragmentChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu hidden. supportInvalidateOptionsMenu calls this again
        // whenever showToolbarMenu changes.
        if (!showToolbarMenu) {
            return false;
        } else {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_toolbar, menu);

            // The debug item is hidden on every inflation, so the menu never shows it.
            MenuItem item = menu.findItem(R.id.action_debug);
            item.setVisible(false);

            return true;
        }
    }

    /**
     * Util method to check if the foreground service is running.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        // Scans the running services for the first one whose class name matches and returns its
        // foreground flag. It returns false when no service matches.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }

    /**
     * show AlertDialog if antenna is not available
     */
    public void showAntennaLostAlert() {
        // Shows a modal alert for antenna loss. Only the Ok button can close it, because back
        // presses and outside touches are disabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Antenna not available!\n\n");
        builder.setPositiveButton(Constants.STRINGS.OKAY, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing Ok tells the service about the loss, re-reports the visible fragment,
                // and then closes the dialog.
                Intent lostintent = new Intent(MainActivity.this, ForegroundService.class);
                lostintent.setAction(Constants.ACTION.CONFIRM_ANTENNA_LOST);
                startService(lostintent);
                onVisibleFragmentChanged();
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog window type is set to an ordinary application window before it is shown.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        dialog.show();
    }

    /**
     * show AlertDialog if Magnetometer is not available
     */
    public void showMagnetometerNotAvailable() {
        // Same modal setup as the antenna alert, except that Ok only closes the dialog and tells
        // the service nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Compass unavailable on this device!\n\n");
        builder.setPositiveButton(Constants.STRINGS.OKAY, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        dialog.show();
    }

    public void openPrivacyPolicy() {
        // Opens a fixed page through ACTION_VIEW. startActivity throws ActivityNotFoundException
        // when no app can handle the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.marine-tracker.example/privacy-policy/?lang=en"));
        startActivity(browserIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each navigation case commits a new layout, sets the code, and then reports it. The
        // service-only cases change no local state.
        switch (item.getItemId()) {
            case R.id.action_debug:
                // The debug page takes the whole phone screen. On a tablet it takes the side pane
                // with IdleFragment beside it. Both set code 1 so that onBackPressed can route
                // back.
                if (!tabletMode) {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_fragment_container, mDebugFragment, "DebugFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.DEBUG_FRAGMENT;
                } else {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_side_fragment_container, mDebugFragment, "DebugFragment");
                    mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.DEBUG_FRAGMENT;
                }
                onVisibleFragmentChanged();
                break;
            case R.id.action_delete:
                // Only asks the service to delete. The list on screen is not changed here.
                Intent delIntent = new Intent(this, ForegroundService.class);
                delIntent.setAction(Constants.ACTION.DELETE_ALL_ACTION);
                startService(delIntent);
                break;
            case R.id.action_main:
                if (!tabletMode) {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_fragment_container, mMainfragment, "MainFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                } else {
                    // On a tablet, returning to main restores the detail pane if a node is still
                    // selected, and shows the idle pane otherwise.
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                    if (mSelectedBlueId != null) {
                        mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                    } else {
                        mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                    }
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                }
                onVisibleFragmentChanged();
                break;
            case R.id.action_disconnect:
                    // Stops the service, then relaunches this activity as a new task with
                    // CLEAR_TASK and the Exit extra. That clears the task, and the new instance
                    // finishes itself in onCreate.
                    Intent stopintent = new Intent(this, ForegroundService.class);
                    stopintent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
                    startService(stopintent);
                    Toast.makeText(getApplicationContext(), "Service stopped", Toast.LENGTH_LONG).show();
                    // Writes only while the debug page is visible, because printLineToDebugConsole
                    // checks for code 1.
                    printLineToDebugConsole("Service stopped");
                    Intent exitIntent = new Intent(MainActivity.this, MainActivity.class);
                    exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    exitIntent.putExtra("Exit", true);
                    startActivity(exitIntent);
                break;
            case R.id.action_settings:
                // Settings mirror the debug layout: full screen on a phone, side pane plus idle
                // pane on a tablet. The code is 2 in both.
                if (!tabletMode) {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_fragment_container, mSettingsFragment, "SettingsFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.SETTINGS_FRAGMENT;
                } else {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_side_fragment_container, mSettingsFragment, "SettingsFragment");
                    mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.SETTINGS_FRAGMENT;
                }
                onVisibleFragmentChanged();
                break;
            case R.id.action_policy:
                openPrivacyPolicy();
                break;
            default:
                break;
        }
        // Returns false for every item, including the ones handled above.
        return false;
    }

    /**
     * Sends the current code and selected id to the service as one intent, for example code 5 and
     * a null id for an idle tablet. It uses startService, so the service instance receives it as
     * an ordinary start command.
     */
    private void onVisibleFragmentChanged() {
            Intent updateIntent = new Intent(this, ForegroundService.class);
            updateIntent.setAction(Constants.ACTION.FRAGMENT_VISIBLE_ACTION);
            updateIntent.putExtra(Constants.VALUES.FRAGMENT_ID, mVisibleFragment);
            updateIntent.putExtra(Constants.VALUES.DETAIL_FRAGMENT_BLUEID, mSelectedBlueId);
            startService(updateIntent);
    }

    /**
     * method for debugging
     */
    private void debug(Object o){
        // The argument must be non-null, because toString is called on it directly.
        System.out.println(o.toString());
    }

    private String getFragmentNameAsString() {
        // Maps each code to a fixed name, for example 5 to MAIN_TABLET_FRAGMENT. Any other value,
        // such as the default 0, gives null.
        if (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_FRAGMENT) return "MAIN_FRAGMENT";
        if (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT) return "MAIN_TABLET_FRAGMENT";
        if (mVisibleFragment == Constants.FRAGMENT_TAG.DETAIL_FRAGMENT) return "DETAIL_FRAGMENT";
        if (mVisibleFragment == Constants.FRAGMENT_TAG.SETTINGS_FRAGMENT) return "SETTINGS_FRAGMENT";
        if (mVisibleFragment == Constants.FRAGMENT_TAG.DEBUG_FRAGMENT) return "DEBUG_FRAGMENT";
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back on a detail page. On a phone it restores the toolbar and menu, resets to code 3
        // with no selection, and lets super pop the back stack entry that was pushed with the
        // detail page.
        if (mVisibleFragment == Constants.FRAGMENT_TAG.DETAIL_FRAGMENT) {
            if (!tabletMode) {
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                onVisibleFragmentChanged();
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                showToolbarMenu = true;
                supportInvalidateOptionsMenu();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                mSelectedBlueId = null;
                super.onBackPressed();
            } else {
                // The tablet path rebuilds the two-pane main layout instead of popping the back
                // stack, keeping the detail pane only if a node is still selected.
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                if (mSelectedBlueId != null) {
                    mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                } else {
                    mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                }
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                onVisibleFragmentChanged();
            }
        } else if (mVisibleFragment == Constants.FRAGMENT_TAG.DEBUG_FRAGMENT) {
            // Back from the debug page returns to the main layout for the current mode. On a
            // tablet the previous selection decides the right pane.
            if (tabletMode) {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                if (mSelectedBlueId != null) {
                    mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                } else {
                    mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                }
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                onVisibleFragmentChanged();
            } else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_fragment_container, mMainfragment, "MainFragment");
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                onVisibleFragmentChanged();
            }
        } else if (mVisibleFragment == Constants.FRAGMENT_TAG.SETTINGS_FRAGMENT) {
            // Back from settings works like back from debug: phone goes to code 3, tablet goes to
            // code 5 with detail or idle.
            if (!tabletMode) {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_fragment_container, mMainfragment, "MainFragment");
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                onVisibleFragmentChanged();
            } else {
                mFragmentTransaction = mFragmentManager.beginTransaction();
                mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                if (mSelectedBlueId != null) {
                    mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                } else {
                    mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                }
                mFragmentTransaction.commit();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                onVisibleFragmentChanged();
            }
        } else {
            // On the main layouts (codes 3 and 5) Back is consumed and does nothing, so it never
            // closes the activity from there. Any other code falls through to the default
            // handling.
            if ((mVisibleFragment != Constants.FRAGMENT_TAG.MAIN_FRAGMENT) && (mVisibleFragment != Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)) {
                super.onBackPressed();
            }
        }
    }

    private void printLineToDebugConsole(String m){
        // Lines are dropped unless the debug page is the visible fragment.
        if(mVisibleFragment == Constants.FRAGMENT_TAG.DEBUG_FRAGMENT){
            mDebugFragment.printLine(m);
        }
    }

    private void copyToClipboard(String m, String content){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip has the plain text label "Marlin". The message argument is only the toast text.
        ClipData clip = ClipData.newPlainText("Marlin", content);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause. Broadcasts sent while the
        // activity is paused are not delivered to it, so the fragments refresh only while it is in
        // front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mForegroundServiceReceiver, makeUIIntentFilter());
    }

    @Override
    protected void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mForegroundServiceReceiver);
    }

    /**
     * for receiving intents from the service
     */
    private final BroadcastReceiver mForegroundServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // data from connected device
            if (Constants.ACTION.DATA_AVAILABLE_ACTION.equals(action)) {
                final String data = intent.getStringExtra(Constants.VALUES.EXTRA_DATA);
                // Raw device data goes only to the debug console, and only while that page is
                // visible.
                printLineToDebugConsole(data);

            // show DetailFragment for detailed info about a SOS Node (eventually opened automatically due to emergency)
            } else if (Constants.ACTION.EMERGENCY_ACTION.equals(action)) {
                // Same layouts as the emergency launch in onCreate: the phone puts MainFragment
                // in first, then pushes detail onto the back stack with code 4, and the tablet
                // keeps the list and shows detail with code 5. This path adds no window flags but
                // does report the change right away.
                if (!tabletMode) {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_fragment_container, mMainfragment, "MainFragment");
                    mFragmentTransaction.commit();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                    mFragmentTransaction.addToBackStack(null);
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.DETAIL_FRAGMENT;
                    mSelectedBlueId = intent.getStringExtra(Constants.VALUES.EM_BLUEID);
                    onVisibleFragmentChanged();
                } else {
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                    mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                    mSelectedBlueId = intent.getStringExtra(Constants.VALUES.EM_BLUEID);
                    onVisibleFragmentChanged();
                }

            // delete all emergency nodes
            } else if (Constants.ACTION.DELETE_MINIMAL_ENTRY_LIST.equals(action)){
                if (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_FRAGMENT) {
                    mMainfragment.deleteAllEmergencies();
                    mSelectedBlueId = null;
                } else if (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT) {
                    mMainfragment.deleteAllEmergencies();
                    mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                    mFragmentTransaction.commit();
                    mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;
                    mSelectedBlueId = null;
                }

            // fill list entry if available in main fragments or remove all entries
            } else if (Constants.ACTION.FILL_MINIMAL_ENTRY_LIST.equals(action)){
                // Only the main layouts accept list updates. With no extras at all, the list is
                // cleared, the selection dropped and a tablet's main pane is reset to idle.
                if ((mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_FRAGMENT) || (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The SOS flag is checked before the home flag. If neither is set, the
                        // intent adds nothing. Missing string keys come back as null and missing
                        // booleans as false.
                        if (extras.getBoolean(Constants.VALUES.NODEINFO_SOS)) {
                            SOSEntry item = new SOSEntry(extras.getString(Constants.VALUES.NODEINFO_BLUEID),
                                    extras.getString(Constants.VALUES.NODEINFO_NAME),
                                    extras.getString(Constants.VALUES.NODEINFO_DISTANCE),
                                    extras.getString(Constants.VALUES.NODEINFO_BEARING),
                                    extras.getBoolean(Constants.VALUES.NODEINFO_ACK));
                            mMainfragment.addEmergency(item);
                        } else if (extras.getBoolean(Constants.VALUES.NODEINFO_HOME)) {
                            HomeEntry item = new HomeEntry(extras.getString(Constants.VALUES.NODEINFO_BLUEID),
                                    extras.getString(Constants.VALUES.NODEINFO_NAME),
                                    extras.getString(Constants.VALUES.NODEINFO_DISTANCE),
                                    extras.getString(Constants.VALUES.NODEINFO_BEARING),
                                    extras.getBoolean(Constants.VALUES.NODEINFO_ACK));
                            // Home entries go through the same addEmergency call as SOS entries.
                            mMainfragment.addEmergency(item);
                        }
                    } else {
                        mMainfragment.deleteAllEmergencies();
                        mSelectedBlueId = null;
                        if (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT) {
                            mFragmentTransaction = mFragmentManager.beginTransaction();
                            mFragmentTransaction.replace(R.id.main_side_fragment_container, mMainfragment, "MainFragment");
                            mFragmentTransaction.replace(R.id.main_fragment_container, mIdleFragment, "IdleFragment");
                            mFragmentTransaction.commit();
                        }
                    }
                }

            // fill fields for selected node by BLUEID in detail fragment
            } else if (Constants.ACTION.DETAIL_FILL_ACTION.equals(action)){
                // Detail fields are written only when a detail page can be showing (code 4, or
                // code 5) and a node is selected. Otherwise the intent is ignored.
                if (((mVisibleFragment == Constants.FRAGMENT_TAG.DETAIL_FRAGMENT) || (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)) && (mSelectedBlueId != null)) {
                    Bundle extras = intent.getExtras();
                    mDetailFragment.setName(extras.getString(Constants.VALUES.DETAIL_NAME));
                    mDetailFragment.setDistance(extras.getString(Constants.VALUES.DETAIL_DISTANCE));
                    mDetailFragment.setBearing(extras.getString(Constants.VALUES.DETAIL_BEARING));
                    // The arrow gets the numeric bearing together with a flag saying whether to
                    // draw it, while the text bearing above is shown as given.
                    mDetailFragment.setArrow(extras.getDouble(Constants.VALUES.DETAIL_BEARING_DOUBLE), extras.getBoolean(Constants.VALUES.DETAIL_SHOW_ARROW));
                    // The acknowledged mark is only ever set here. A false value leaves the
                    // fragment as it already is.
                    if (extras.getBoolean(Constants.VALUES.DETAIL_ACK)) {
                        mDetailFragment.setAck();
                    }
                    mDetailFragment.setStatus(extras.getString(Constants.VALUES.DETAIL_LAST_CONTACT));
                    mDetailFragment.setGPS(extras.getString(Constants.VALUES.DETAIL_GPS));
                }

            // fill the main fragment base fields
            } else if (Constants.ACTION.FILL_BASE_INFO_ACTION.equals(action)) {
                // Base status, name, GPS, id and speed go to MainFragment only while a main layout
                // is showing. Each value is null if its extra is absent.
                if ((mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_FRAGMENT) || (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)) {
                    mMainfragment.setStatus(intent.getStringExtra(Constants.VALUES.BASE_STATUS));
                    mMainfragment.setName(intent.getStringExtra(Constants.VALUES.BASE_NAME));
                    mMainfragment.setGPS(intent.getStringExtra(Constants.VALUES.BASE_GPS));
                    mMainfragment.setId(intent.getStringExtra(Constants.VALUES.BASE_ID));
                    mMainfragment.setSpeed(intent.getStringExtra(Constants.VALUES.BASE_SPEED));
                }

            // update compass arrow
            } else if (Constants.ACTION.COMPASS_ORIENTATION_ACTION.equals(action)) {
                if (((mVisibleFragment == Constants.FRAGMENT_TAG.DETAIL_FRAGMENT) || (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT)) && (mSelectedBlueId != null)) {
                    // Falls back to 0 when the extra is missing, and is applied under the same
                    // visibility and selection rule as the detail fill.
                    float orientation = intent.getFloatExtra(Constants.VALUES.COMPASS_ORIENTATION, 0);
                    mDetailFragment.setOrientation(orientation);
                }
            }
        }
    };

    private static IntentFilter makeUIIntentFilter() {
        // The receiver only gets actions added to this filter. A service broadcast with any other
        // action string never reaches onReceive.
        final IntentFilter fi = new IntentFilter();
        fi.addAction(Constants.ACTION.DATA_AVAILABLE_ACTION);
        fi.addAction(Constants.ACTION.EMERGENCY_ACTION);
        fi.addAction(Constants.ACTION.DELETE_MINIMAL_ENTRY_LIST);
        fi.addAction(Constants.ACTION.FILL_MINIMAL_ENTRY_LIST);
        fi.addAction(Constants.ACTION.DETAIL_FILL_ACTION);
        fi.addAction(Constants.ACTION.FILL_BASE_INFO_ACTION);
        fi.addAction(Constants.ACTION.COMPASS_ORIENTATION_ACTION);
        return fi;
    }

    // [MainFragment Callbacks]
    @Override
    public void onSetupRecyclerFragment() {
    }

    // [MainFragment Callbacks]
    @Override
    public void onSetupClientInfoFragment() {
    }

    // [MainFragment Callbacks]
    @Override
    public void onSetupSystemInfoFragment() {
        prefillMain();
    }

    // [MainFragment Callbacks]
    @Override
    public void onSetupCompass(){
    }

    // [MainFragment Callbacks]
    @Override
    public void onItemClick(int position, View v){
        // A phone pushes the detail page onto the back stack with code 4. A tablet swaps only the
        // main pane and keeps code 5, so the list stays visible.
        if (!tabletMode) {
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
            mFragmentTransaction.addToBackStack(null);
            mFragmentTransaction.commit();
            mVisibleFragment = Constants.FRAGMENT_TAG.DETAIL_FRAGMENT;

            // The row's layout decides the id source: a row with the SOS id view uses it, and any
            // other row is read from the HOME id view.
            TextView sosBlueidView = v.findViewById(R.id.List_SOS_blueid_value);
            if (sosBlueidView != null) {
                mSelectedBlueId = (String) sosBlueidView.getText();
            } else {
                mSelectedBlueId = (String) ((TextView) v.findViewById(R.id.List_HOME_blueid_value)).getText();
            }
            onVisibleFragmentChanged();
        } else {
            mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.main_fragment_container, mDetailFragment, "DetailFragment");
            mFragmentTransaction.commit();
            mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT;

            TextView sosBlueidView = v.findViewById(R.id.List_SOS_blueid_value);
            if (sosBlueidView != null) {
                mSelectedBlueId = (String) sosBlueidView.getText();
            } else {
                mSelectedBlueId = (String) ((TextView) v.findViewById(R.id.List_HOME_blueid_value)).getText();
            }
            onVisibleFragmentChanged();
        }
    }

    // [MainFragment Callbacks]
    @Override
    public void onItemLongClick(int position, View v){

    }

    // [DebugFragment Callbacks]
    @Override
    public void onStartForegroundClick() {
        // Starts the service with the plain start action, without the device name and MAC extras
        // that onCreate sends.
        printLineToDebugConsole("Service started");
        Intent startintent = new Intent(this, ForegroundService.class);
        startintent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        startService(startintent);
        Toast.makeText(getApplicationContext(), "Service started", Toast.LENGTH_LONG).show();
    }

    // [DebugFragment Callbacks]
    @Override
    public void onStopForegroundClick() {
        // Only stops the service. Unlike the disconnect menu action, it neither relaunches nor
        // finishes the activity.
        Intent stopintent = new Intent(this, ForegroundService.class);
        stopintent.setAction(Constants.ACTION.STOPFOREGROUND_ACTION);
        startService(stopintent);
        Toast.makeText(getApplicationContext(), "Service stopped", Toast.LENGTH_LONG).show();
        printLineToDebugConsole("Service stopped");
    }

    // [DebugFragment Callbacks]
    @Override
    public void onNotifyClick() {
        // Each debug button sends the service its own action. The console line appears at once
        // because this fragment is the visible one.
        printLineToDebugConsole("Notify enabled");
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(Constants.ACTION.NOTIFY_ACTION);
        startService(intent);
        Toast.makeText(getApplicationContext(), "Notify enabled", Toast.LENGTH_LONG).show();
    }

    // [DebugFragment Callbacks]
    @Override
    public void onSendClick() {
        // Sends the service the send action with no extras. The text on the console is the only
        // local effect.
        printLineToDebugConsole("Send Blueid-Request to antenna");
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(Constants.ACTION.SEND_ACTION);
        startService(intent);
    }

    // [DebugFragment Callbacks]
    @Override
    public void onSpawnClick() {
        // Sends the service the spawn action with no extras, after logging the request on the
        // console.
        printLineToDebugConsole("Spawn random Node");
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(Constants.ACTION.SPAWN_ACTION);
        startService(intent);
    }

    // [Detailview/CompassView-Callback]
    @Override
    public void onGpsValueLongClick(String value){
        // A long press on a GPS value copies the raw string and shows a toast.
        copyToClipboard("GPS Coordinates copied", value);
    }

    // [DetailView Callback]
    @Override
    public void onConfirmClicked() {
        // The confirm action carries no node id, so the service has to rely on the id it got from
        // the last onVisibleFragmentChanged.
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(Constants.ACTION.CONFIRM_ACTION);
        startService(intent);
    }

    // [DetailView Callback]
    @Override
    public void onDetailBackNavigation() {
        // In tablet two-pane mode the detail pane sits beside the list, so no up arrow or toolbar
        // change is made.
        if (mVisibleFragment == Constants.FRAGMENT_TAG.MAIN_TABLET_FRAGMENT) return;

        // Hides the menu and shows the up arrow while the phone detail page is open. The listener
        // below undoes both.
        showToolbarMenu = false;
        supportInvalidateOptionsMenu();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // onBackPressed already resets code 4 to 3 and pops the detail page. The following
                // lines set the same toolbar and menu state again, and then report code 3 with no
                // selection.
                onBackPressed();
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                showToolbarMenu = true;
                supportInvalidateOptionsMenu();
                mVisibleFragment = Constants.FRAGMENT_TAG.MAIN_FRAGMENT;
                mSelectedBlueId = null;
                onVisibleFragmentChanged();
            }
        });
    }

    // [SettingsView Callback]
    @Override
    public void onAntennaModeChanged(boolean client_mode){
        // Forwards the antenna mode switch value to the service as a boolean extra. Nothing is
        // stored in this activity.
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(Constants.ACTION.ANTENNA_MODE_SETTINGS_ACTION);
        intent.putExtra(Constants.VALUES.ANTENNA_MODE_SETTING, client_mode);
        startService(intent);
    }

    // [SettingsView Callback]
    @Override
    public void onAutoConnect(boolean auto_connect){
        // Forwards the auto connect switch value to the service in the same way, leaving local
        // state untouched.
        Intent intent = new Intent(this, ForegroundService.class);
        intent.setAction(Constants.ACTION.AUTO_CONN_SETTINGS_ACTION);
        intent.putExtra(Constants.VALUES.AUTO_CONN_SETTINGS, auto_connect);
        startService(intent);
    }

    // prefill the main view on demand
    private void prefillMain() {
    }
}
