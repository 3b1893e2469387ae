/*
 * Holds the app's shared constants, grouped into nested interfaces so callers name them as
 * Constants.GROUP.NAME. Apart from the four UUID values in BLE, every field is a compile-time
 * constant of type boolean, int or String. The UUIDs are built once, when BLE is first
 * initialized, by UUID.fromString. Java copies compile-time constants into the classes that read
 * them, so a changed boolean, int or String here only takes effect in classes recompiled together
 * with this one. There are no methods, no mutable state and no required call order.
 */
package com.torlelia.marlin;

import java.util.UUID;

public class Constants {
    /**
     * Build-time switches rather than runtime settings. Because DEBUG, ANTENNA_FAKE_ID and
     * GPS_FAKE_POS are static final booleans, javac can drop a block guarded by a plain if on one
     * of them when it is false. Turning one on therefore means rebuilding every class that reads
     * it.
     */
    public interface DEBUG{
        public static final boolean DEBUG = false;  //Enable/Disable debugging features
        public static final boolean ANTENNA_FAKE_ID = false;
        public static final boolean GPS_FAKE_POS = false;
        public static final String ANTENNA_ID = "00122B82";
    }

    /**
     * Action identifiers, each a distinct string that starts with the package name. Code that
     * tells actions apart by string equality treats two equal values as one action, so any new
     * entry needs a string not already used in this group.
     */
    public interface ACTION{
        public static final String STARTFOREGROUND_ACTION = "com.torlelia.marlin.startforeground";
        public static final String STOPFOREGROUND_ACTION = "com.torlelia.marlin.stopforeground";
        public static final String NOTIFY_ACTION = "com.torlelia.marlin.action.ble.notify";
        public static final String SEND_ACTION = "com.torlelia.marlin.action.send";
        public static final String MAIN_ACTION = "com.torlelia.marlinaction.main";
        public static final String DATA_AVAILABLE_ACTION = "com.torlelia.marlin.action.ble.newData";
        public static final String NOTIFICATION_UPDATE_ACTION = "com.torlelia.marlin.action.notify";
        public static final String EMERGENCY_ACTION = "com.torlelia.marlin.action.emergency";
        public static final String SPAWN_ACTION = "com.torlelia.marlin.action.spawn";
        public static final String FRAGMENT_VISIBLE_ACTION = "com.torlelia.marlin.action.fragment.visible";
        public static final String FILL_MINIMAL_ENTRY_LIST = "com.torlelia.marlin.action.fill.minimal.list";
        public static final String FILL_BASE_INFO_ACTION = "com.torlelia.marlin.action.fill.base";
        public static final String COMPASS_ORIENTATION_ACTION = "com.torlelia.marlin.action.compass.orientation";
        public static final String COMPASS_NA_ACTION = "com.torlelia.marlin.action.compass.na";
        public static final String AUTO_CONN_SETTINGS_ACTION = "com.torlelia.marlin.action.auto.con.setting";
        public static final String ANTENNA_MODE_SETTINGS_ACTION = "com.torlelia.marlin.action.antenna.mode.setting";
        public static final String CONFIRM_ACTION = "com.torlelia.marlin.action.confirm";
        public static final String DETAIL_FILL_ACTION = "com.torlelia.marlin.action.fill.detail.fragment";
        public static final String DELETE_ALL_ACTION = "com.torlelia.marlin.action.delete.all";
        public static final String DELETE_MINIMAL_ENTRY_LIST = "com.torlelia.marlin.action.delete.minimal.list";
        public static final String CONFIRM_ANTENNA_LOST = "com.torlelia.marlin.action.antenna.lost";
    }

    /**
     * Mostly package-prefixed identifier strings. BASE_PATH, PRIVACY_POLICY_URL, SOS_ALERT_SOUND
     * and ANTENNA_ALERT_SOUND are literal values rather than identifiers, and editing their text
     * changes what they point to.
     */
    public interface VALUES{
        public static final String EXTRA_DATA = "com.torlelia.marlin.action.ble.data";
        public static final String BLE_DEVICE_NAME = "com.torlelia.marlin.action.ble.device_name";
        public static final String BLE_MAC_ADDRESS = "com.torlelia.marlin.action.ble.mac_address";
        public static final String FRAGMENT_ID = "com.torlelia.marlin.action.fragment.id";
        public static final String BASE_NAME = "com.torlelia.marlin.values.base.name";
        public static final String BASE_ID = "com.torlelia.marlin.values.base.id";
        public static final String BASE_SPEED = "com.torlelia.marlin.values.base.speed";
        public static final String BASE_STATUS = "com.torlelia.marlin.values.base.status";
        public static final String BASE_GPS = "com.torlelia.marlin.values.base.gps";
        public static final String COMPASS_ORIENTATION = "com.torlelia.marlin.values.compass.orientation";
        public static final String COMPASS_NOT_AVAILABLE = "com.torlelia.marlin.values.compass.na";
        public static final String AUTO_CONN_SETTINGS = "com.torlelia.marlin.values.auto.conn";
        public static final String AUTO_CONN_ADDRESS = "com.torlelia.marlin.values.auto.addr";
        /**
         * Android resource URI prefix for the raw folder. It ends in a slash, so a raw resource
         * name such as the value of SOS_ALERT_SOUND can be appended directly to form a full
         * resource URI.
         */
        public static final String BASE_PATH = "android.resource://com.torlelia.marlin/raw/";
        public static final String ANTENNA_MODE_SETTING = "com.torlelia.marlin.values.antenna.mode";
        public static final String EMERGENCY = "com.torlelia.marlin.values.emergency";
        public static final String EM_BLUEID = "com.torlelia.marlin.values.emergency.blueid";
        public static final String NOTIFICATION_TEXT = "com.torlelia.marlin.action.notify.text";
        public static final String DETAIL_BLUEID = "com.torlelia.marlin.values.detail.blueid";
        public static final String DETAIL_NAME = "com.torlelia.marlin.values.detail.name";
        public static final String DETAIL_DISTANCE = "com.torlelia.marlin.values.detail.distance";
        public static final String DETAIL_BEARING = "com.torlelia.marlin.values.detail.bearing";
        public static final String DETAIL_BEARING_DOUBLE = "com.torlelia.marlin.values.detail.bearing.double";
        public static final String DETAIL_LAST_CONTACT = "com.torlelia.marlin.values.detail.contact";
        public static final String DETAIL_GPS = "com.torlelia.marlin.values.detail.gps";
        public static final String DETAIL_HOME = "com.torlelia.marlin.values.detail.home";
        public static final String DETAIL_ACK = "com.torlelia.marlin.values.detail.acknowledged";
        public static final String DETAIL_SOS = "com.torlelia.marlin.values.detail.sos";
        public static final String DETAIL_FRAGMENT_BLUEID = "com.torlelia.marlin.action.fragment.blueid";
        public static final String DETAIL_SHOW_ARROW = "com.torlelia.marlin.values.detail.show.arrow";
        public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy/?lang=en";
        /**
         * Android raw resource names are file names without their extension, so these two must
         * match files in the raw folder for BASE_PATH plus the name to resolve.
         */
        public static final String SOS_ALERT_SOUND = "alarm";
        public static final String ANTENNA_ALERT_SOUND = "beacon2";
        public static final String ANTENNA_LOST = "com.torlelia.marlin.values.antenna.lost";
        public static final String MINIMAL_ENTRIES = "com.torlelia.marlin.values.entries.minimal";
        //NodeInfo Coding
        public static final String NODEINFO_BLUEID = "com.torlelia.marlin.values.nodeinfo.blueid";
        public static final String NODEINFO_NAME = "com.torlelia.marlin.values.nodeinfo.name";
        public static final String NODEINFO_BEARING = "com.torlelia.marlin.values.nodeinfo.bearing";
        public static final String NODEINFO_DISTANCE = "com.torlelia.marlin.values.nodeinfo.distance";
        public static final String NODEINFO_HOME = "com.torlelia.marlin.values.nodeinfo.home";
        public static final String NODEINFO_SOS = "com.torlelia.marlin.values.nodeinfo.sos";
        public static final String NODEINFO_ACK = "com.torlelia.marlin.values.nodeinfo.ack";
    }

    /**
     * If this id is handed to Service.startForeground, it has to stay nonzero, because Android
     * rejects an id of 0 there.
     */
    public interface NOTIFICATION_ID{
        public static final int FOREGROUND_SERVICE = 101;
    }

    /**
     * The five tags, 1 to 5, are all distinct, so a new fragment tag needs an unused number or it
     * would be taken for an existing fragment.
     */
    public interface FRAGMENT_TAG{
        public static final int DEBUG_FRAGMENT = 1;
        public static final int SETTINGS_FRAGMENT = 2;
        public static final int MAIN_FRAGMENT = 3;
        public static final int DETAIL_FRAGMENT = 4;
        public static final int MAIN_TABLET_FRAGMENT = 5;
    }

    /**
     * The service UUID and the write and read characteristic UUIDs differ only in the last two
     * digits of their first group (01, 02, 03). UUID.fromString throws IllegalArgumentException on
     * a malformed literal, and since this runs during static initialization of BLE, a bad value
     * would make the first access to BLE fail with ExceptionInInitializerError.
     */
    public interface BLE{
        public static final UUID SERVICE_UUID = UUID.fromString("6e400001-c352-11e5-953d-0002a5d5c51b"); //Service UUID
        public static final UUID WRITE_UUID = UUID.fromString("6e400002-c352-11e5-953d-0002a5d5c51b"); //Write-Characteristics UUID
        public static final UUID READ_UUID = UUID.fromString("6e400003-c352-11e5-953d-0002a5d5c51b"); //Notify-Characteristics UUID
        public static final UUID DESC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); //Descriptor UUID
        public static final int SHORTENED_LOCAL_NAME = 8;  //Shortened name value in advert.
        /**
         * Counterpart of SHORTENED_LOCAL_NAME: the code for a complete name in an advert.
         */
        public static final int COMPLETE_LOCAL_NAME = 9;
        /**
         * Written in the colon-separated form of a MAC address and covering its first three
         * octets. String comparison in Java is case-sensitive, so an address compared against it
         * with startsWith must use the same upper-case hex letters.
         */
        public static final String MAC_FILTER = "00:18:DA";
    }

    /**
     * Fixed English text kept as Java constants, not Android string resources, so these strings
     * are not localized through resource qualifiers.
     */
    public interface STRINGS{
        public static final String UNKNOWN_DEVICE = "Unknown";
        public static final String OKAY = "Ok";
        public static final String SELECT_ONLY_MARLINS = "Please select your MARLIN RC.";
        public static final String SAVED_EMERGENCIES_HEADLINE = "Saved Emergencies:";
        public static final String COMPASS_NA = "Magnetic sensor unavailable!";
        public static final String COMPASS_NA2 = "Compass unavailable on this device!";
    }

    /**
     * TIMEOUT_MS carries its unit in its name. ENTRY_INACTIVE_TIMEOUT does not, so confirm its
     * unit where it is read before changing the value. Both values fit in an int with room to
     * spare.
     */
    public interface ANTENNA{
        public static final int ENTRY_INACTIVE_TIMEOUT = 1500000;
        public static final int TIMEOUT_MS = 10000;
    }
}
