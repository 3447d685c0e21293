package com.galtedor.bluetooth.wrapper;

/**
 * What BleUpdateFw reports while it sends an image.
 */
public interface BleUpdateFwUiCallback {

    /**
     * progress is the share of the image's blocks the plug has taken, 0 to 1.
     */
    void uiDeviceFwProgress(float progress);

    /**
     * The last block was acknowledged, or the transfer failed.
     */
    void uiDeviceFwStop();
}
