package com.galtedor.bluetooth.wrapper;

/**
 * What a BleServiceWrapper reports about its plug. Calls come from the Bluetooth stack's threads.
 */
public interface BleServiceWrapperUiCallbacks {

    /**
     * The GATT connection is up; the services are not known yet.
     */
    void uiDeviceConnected(BleServiceWrapper serviceWrapper);

    /**
     * The GATT connection went down.
     */
    void uiDeviceDisconnected(BleServiceWrapper serviceWrapper);

    /**
     * The plug's service is found and its notifications are on: commands can go out.
     */
    void uiAvailableServices(BleServiceWrapper serviceWrapper);

    /**
     * The characteristics of the plug's service are found.
     */
    void uiCharacteristicForService(BleServiceWrapper serviceWrapper);

    /**
     * A write reached the plug.
     */
    void uiSuccessfulWrite(BleServiceWrapper serviceWrapper);

    /**
     * A write could not be made.
     */
    void uiFailedWrite(BleServiceWrapper serviceWrapper);

    /**
     * The first status after a connection.
     */
    void uiGotFirstNotification(BleServiceWrapper serviceWrapper);

    /**
     * A later status that is not the answer to a write: a query's answer or the end of the countdown.
     */
    void uiGotNotification(BleServiceWrapper serviceWrapper);

    /**
     * The plug acknowledged a power command.
     */
    void uiPowerWriteSuccess(BleServiceWrapper serviceWrapper);

    /**
     * The plug acknowledged a proximity command.
     */
    void uiProximityWriteSuccess(BleServiceWrapper serviceWrapper);

    /**
     * The plug answered a query.
     */
    void uiQueryWriteSuccess(BleServiceWrapper serviceWrapper);

    /**
     * The plug acknowledged a countdown (schedule power) command.
     */
    void uiAlarmWriteSuccess(BleServiceWrapper serviceWrapper);

    /**
     * The plug reports that its countdown ran out.
     */
    void uiTimeout(BleServiceWrapper serviceWrapper);

    /**
     * A connection has not completed within BleServiceWrapper.CONNECT_TIMEOUT.
     */
    void uiConnectTimeout(BleServiceWrapper serviceWrapper);

    /**
     * The plug told which firmware image it runs (getImgType).
     */
    void uiTargetImgInfo(BleServiceWrapper serviceWrapper);

    void uiNewValueForCharacteristic(BleServiceWrapper serviceWrapper, String strValue, int intValue,
            byte[] rawValue, String timestamp);

    /**
     * Ignores every report; extend it to override only what is needed.
     */
    class Null implements BleServiceWrapperUiCallbacks {
        @Override
        public void uiDeviceConnected(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiDeviceDisconnected(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiAvailableServices(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiCharacteristicForService(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiSuccessfulWrite(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiFailedWrite(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiGotFirstNotification(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiGotNotification(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiPowerWriteSuccess(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiProximityWriteSuccess(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiQueryWriteSuccess(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiAlarmWriteSuccess(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiTimeout(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiConnectTimeout(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiTargetImgInfo(BleServiceWrapper serviceWrapper) {
        }

        @Override
        public void uiNewValueForCharacteristic(BleServiceWrapper serviceWrapper, String strValue, int intValue,
                byte[] rawValue, String timestamp) {
        }
    }
}
