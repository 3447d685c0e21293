/*
 * Central string constants for the BPoint app: intent action names and extra keys grouped by the
 * screen or service they belong to, plus a firmware version string. Senders and receivers match
 * these values by exact string, so changing one changes the contract on both sides.
 */
package com.galtedor.bluetooth.le;

/**
 * Defines the BPoint conventions:
 * 1. The intent name
 * 2. The intent data name (for putExtra)
 */

public class BPointDEF {

    ////////////////////////////////////////////////////////////////////////////
    /////                 Latest Firmware Version                          /////
    ////////////////////////////////////////////////////////////////////////////
    public static String strLatestFwVersion = "V1512.05";


    ////////////////////////////////////////////////////////////////////////////
    /////                         UI Activities                            /////
    ////////////////////////////////////////////////////////////////////////////
    public static class BPointUI {
        /**
         * Each value here and below carries a package-style prefix to keep it apart from actions
         * used by other apps.
         */
        public static final String ACTION_EDIT = "com.galtedor.bluetooth.BPointUI.ACTION_EDIT";
        /**
         * CameraActivity reads the caller's identity from this extra as a String and passes it to
         * setDeviceImage unchanged.
         */
        public static final String ACTION_CAMERA_BY_WHO = "com.galtedor.bluetooth.BPointUI.ACTION_CAMERA_BY_WHO";
        /**
         * CameraActivity uses this string as the extra key holding the device address, read with
         * getSerializableExtra, so the sender must put a String under it.
         */
        public static final String ACTION_ADD_IMG = "com.galtedor.bluetooth.BPointUI.ACTION_ADD_IMG";
        public static final String ACTION_ALARM = "com.galtedor.bluetooth.BPointUI.ACTION_ALARM";

        /**
         * Extra key for a device's address: AlarmSettingActivity reads it from its launching
         * intent and puts it back into its result intent.
         */
        public static final String DEVICE_ADDRESS = "com.galtedor.bluetooth.BPointUI.DEVICE_ADDRESS";
        public static final String FW_PROGRESS = "com.galtedor.bluetooth.BPointUI.FW_PROGRESS";
        public static final String FW_IMAGE_TYPE = "com.galtedor.bluetooth.BPointUI.FW_IMAGE_TYPE";
    }

    ////////////////////////////////////////////////////////////////////////////
    /////                       The BPoint Service                         /////
    ////////////////////////////////////////////////////////////////////////////
    public static class BPointService {
        /**
         * Action strings namespaced under BPointService; each must stay distinct so a receiver
         * matching on them can tell them apart.
         */
        public static final String ACTION_SERVICE_START = "com.galtedor.bluetooth.BPointService.ACTION_SERVICE_START";
        public static final String ACTION_SERVICE_STOP = "com.galtedor.bluetooth.BPointService.ACTION_SERVICE_STOP";
        public static final String ACTION_STATUS_SCAN_DEVICE = "com.galtedor.bluetooth.BPointService.ACTION_STATUS_SCAN_DEVICE";
        public static final String ACTION_DEVICE_UPDATE = "com.galtedor.bluetooth.BPointService.ACTION_DEVICE_UPDATE";
        public static final String ACTION_STATUS_READY = "com.galtedor.bluetooth.BPointService.ACTION_STATUS_READY";

        public static final String ACTION_GATT_CONNECTED = "com.galtedor.bluetooth.BPointService.ACTION_GATT_CONNECTED";
        public static final String ACTION_GATT_DISCONNECTED = "com.galtedor.bluetooth.BPointService.ACTION_GATT_DISCONNECTED";

        /**
         * The firmware-update actions share the ACTION_FW_UPDATE prefix, so any code matching by
         * prefix rather than by exact value would catch all four.
         */
        public static final String ACTION_FW_UPDATE = "com.galtedor.bluetooth.BPointService.ACTION_FW_UPDATE";
        public static final String ACTION_FW_UPDATE_PROGRESS = "com.galtedor.bluetooth.BPointService.ACTION_FW_UPDATE_PROGRESS";
        public static final String ACTION_FW_UPDATE_IMG_TYPE = "com.galtedor.bluetooth.BPointService.ACTION_FW_UPDATE_IMG_TYPE";
        public static final String ACTION_FW_UPDATE_FINISH = "com.galtedor.bluetooth.BPointService.ACTION_FW_UPDATE_FINISH";

        public static final String DEVICE_ACTION = "com.galtedor.bluetooth.BPointService.DEVICE_ACTION";
        public static final String DEVICE_ALARM_FINISH = "com.galtedor.bluetooth.BPointService.DEVICE_ALARM_FINISH";

    }

    ////////////////////////////////////////////////////////////////////////////
    /////                       The BPoint Alarm                         /////
    ////////////////////////////////////////////////////////////////////////////
    public static class BPointAlarmType {
        /**
         * These alarm type values reuse the BPointService prefix rather than a BPointAlarmType
         * one, so they share a string space with the service actions and must not collide with
         * them.
         */
        public static final String ALARM_MULTIPLE = "com.galtedor.bluetooth.BPointService.ALARM_MULTIPLE";
        public static final String ALARM_SINGLE = "com.galtedor.bluetooth.BPointService.ALARM_SINGLE";
    }
}
