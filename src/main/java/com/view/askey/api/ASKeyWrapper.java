package com.view.askey.api;

/**
 * Access to the AUKey hardware key (the vendor's native driver). No such device can be attached
 * here, so every call answers as the driver does without a device: connecting fails (-1), checks
 * fail (false) and nothing is read (null).
 */
public class ASKeyWrapper {
    private static final ASKeyWrapper INSTANCE = new ASKeyWrapper();

    public static ASKeyWrapper getInstance() {
        return INSTANCE;
    }

    public byte[] generateIDKey() {
        return null;
    }

    public byte[] generateIDKeyForAUKey() {
        return null;
    }

    public void storeIDKey(byte[] key) {
        throw new IllegalStateException("no AUKey attached");
    }

    public void storeIDKeyForAUKey(byte[] key) {
        throw new IllegalStateException("no AUKey attached");
    }

    public boolean binding(byte[] id, byte[] auth, String name) {
        return false;
    }

    public boolean activate(byte[] id, byte[] auth) {
        return false;
    }

    public boolean updateBindingInfo(byte[] id, String name, byte[] oldAuth, byte[] newAuth) {
        return false;
    }

    public boolean unbinding(byte[] id, byte[] auth) {
        return false;
    }

    public boolean match(byte[] id) {
        return false;
    }

    public boolean forcedUpdate(byte[] id, String name, byte[] auth) {
        return false;
    }

    /** A device handle, or -1 when no device answers. */
    public int connectDev() {
        return -1;
    }

    public byte[] EncryptData(int handle, byte[] data) {
        return null;
    }

    public byte[] DecryptData(int handle, byte[] data) {
        return null;
    }

    public void disconnectDev(int handle) {
        if (handle != -1) {
            throw new IllegalArgumentException("unknown device handle " + handle);
        }
    }

    public byte[] getDeviceSN() {
        return null;
    }

    public boolean setId(byte[] id) {
        return false;
    }

    public void savePublicKey(byte[] key) {
        throw new IllegalStateException("no AUKey attached");
    }

    public void savePrivateKey(byte[] key) {
        throw new IllegalStateException("no AUKey attached");
    }
}
