package com.galtedor.bluetooth.wrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Sends a firmware image to a plug, block by block, over the plug's firmware-update service.
 * Creating it asks the plug which image it runs; the answer comes as uiTargetImgInfo.
 */
public class BleUpdateFw {
    public static final UUID SERVICE_FW_UPDATE = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    /**
     * Write [0] to ask; the plug notifies its version (8 ASCII bytes) and the kind of image it
     * runs ('A' or 'B'), as at the start of an image header.
     */
    public static final UUID CHAR_IMAGE_IDENTIFY = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    /**
     * Write [index low, index high] and BLOCK_SIZE bytes of the image; the plug notifies
     * [index low, index high] of the block it wants next.
     */
    public static final UUID CHAR_IMAGE_BLOCK = UUID.fromString("0000ffc2-0000-1000-8000-00805f9b34fb");
    public static final int BLOCK_SIZE = 16;
    /**
     * The image header: version (8 ASCII bytes), kind at HEADER_KIND, and at HEADER_LENGTH the
     * whole image's length in bytes, header included (int, little-endian).
     */
    public static final int HEADER_VERSION_SIZE = 8;
    public static final int HEADER_KIND = 8;
    public static final int HEADER_LENGTH = 12;

    private final BleServiceWrapper mServiceWrapper;
    private final BleUpdateFwUiCallback mCallback;
    private byte[] mImage = null;
    private int mBlockCount = 0;

    public BleUpdateFw(BleServiceWrapper serviceWrapper, BleUpdateFwUiCallback callback) {
        mServiceWrapper = serviceWrapper;
        mCallback = callback;
        serviceWrapper.setUpdateFw(this);
        serviceWrapper.askImageInfo();
    }

    /**
     * isAsset: the buffer is an asset read into a larger, zero-padded buffer, so the image's own
     * header gives its length; otherwise the image is the whole buffer.
     */
    public void loadFile(byte[] buffer, boolean isAsset) {
        int length = buffer.length;
        if (isAsset) {
            length = ByteBuffer.wrap(buffer, HEADER_LENGTH, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        mImage = Arrays.copyOf(buffer, length);
        mBlockCount = (length + BLOCK_SIZE - 1) / BLOCK_SIZE;
    }

    public void start() {
        sendBlock(0);
    }

    /**
     * The plug took a block and asks for the one at the index it notified.
     */
    void blockAcknowledged(byte[] value) {
        int next = (value[0] & 0xff) | (value[1] & 0xff) << 8;
        mCallback.uiDeviceFwProgress((float) next / mBlockCount);
        if (next >= mBlockCount) {
            mImage = null;
            mCallback.uiDeviceFwStop();
        } else {
            sendBlock(next);
        }
    }

    /**
     * The connection dropped: a transfer under way has failed.
     */
    void connectionLost() {
        if (mImage != null) {
            mImage = null;
            mCallback.uiDeviceFwStop();
        }
    }

    private void sendBlock(int index) {
        byte[] block = new byte[2 + BLOCK_SIZE];
        block[0] = (byte) index;
        block[1] = (byte) (index >> 8);
        int offset = index * BLOCK_SIZE;
        System.arraycopy(mImage, offset, block, 2, Math.min(BLOCK_SIZE, mImage.length - offset));
        if (!mServiceWrapper.writeFirmware(CHAR_IMAGE_BLOCK, block)) {
            connectionLost();
        }
    }
}
