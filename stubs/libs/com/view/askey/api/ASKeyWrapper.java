/*
 * Stand-in for the key maker's ASKey SDK (com.view.askey.api), whose native driver no registry
 * serves. The software key ("akey.sw") is done here for real with the JDK's crypto and kept in
 * the app's preferences "askey": the ID key (an AES key), one binding per identity (a salted
 * PBKDF2 hash of its 16-byte password and the key's name), the device serial number, the id and
 * the public/private key pair. EncryptData/DecryptData run through a handle from connectDev:
 * AES-CTR under the ID key with a fresh 16-byte IV before the data, so a 512-byte block becomes
 * 528 bytes (ASKey's ASKEY_DATA_MTU + ASKEY_IV_LEN). The AUKey hardware key (the ...ForAUKey
 * calls) is a device that is never attached here.
 */
package com.view.askey.api;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ASKeyWrapper {
    private static final ASKeyWrapper INSTANCE = new ASKeyWrapper();
    private static final int IV_LEN = 16;

    private final SecureRandom random = new SecureRandom();
    private final Set<Integer> handles = new HashSet<>();
    private int nextHandle = 1;

    public static ASKeyWrapper getInstance() {
        return INSTANCE;
    }

    /** A new ID key (not kept until storeIDKey). */
    public byte[] generateIDKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, random);
            return generator.generateKey().getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] generateIDKeyForAUKey() {
        return null;
    }

    public void storeIDKey(byte[] key) {
        if (key == null || (key.length != 16 && key.length != 32)) {
            throw new IllegalArgumentException("an ID key is 16 or 32 bytes");
        }
        put("id_key", key);
    }

    public void storeIDKeyForAUKey(byte[] key) {
        throw new IllegalStateException("no AUKey attached");
    }

    /** Binds an identity with its password; false without an ID key or when it is bound already. */
    public boolean binding(byte[] id, byte[] auth, String name) {
        if (get("id_key") == null || prefs().contains(bindingKey(id))) {
            return false;
        }
        saveBinding(id, auth, name);
        return true;
    }

    /** The password of the bound identity is right. */
    public boolean activate(byte[] id, byte[] auth) {
        return checkAuth(id, auth);
    }

    public boolean updateBindingInfo(byte[] id, String name, byte[] oldAuth, byte[] newAuth) {
        if (!checkAuth(id, oldAuth)) {
            return false;
        }
        saveBinding(id, newAuth, name);
        return true;
    }

    public boolean unbinding(byte[] id, byte[] auth) {
        if (!checkAuth(id, auth)) {
            return false;
        }
        prefs().edit().remove(bindingKey(id)).commit();
        return true;
    }

    public boolean match(byte[] id) {
        return get("id_key") != null && prefs().contains(bindingKey(id));
    }

    /** A new password for a bound identity, without the old one. */
    public boolean forcedUpdate(byte[] id, String name, byte[] auth) {
        if (!match(id)) {
            return false;
        }
        saveBinding(id, auth, name);
        return true;
    }

    /** A handle of the software key, or -1 when it holds no ID key. */
    public synchronized int connectDev() {
        if (get("id_key") == null) {
            return -1;
        }
        int handle = nextHandle++;
        handles.add(handle);
        return handle;
    }

    /** IV followed by the data under the ID key (AES-CTR); null for an unknown handle. */
    public byte[] EncryptData(int handle, byte[] data) {
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(iv);
        byte[] out = crypt(handle, Cipher.ENCRYPT_MODE, iv, data, 0);
        if (out == null) {
            return null;
        }
        byte[] all = Arrays.copyOf(iv, IV_LEN + out.length);
        System.arraycopy(out, 0, all, IV_LEN, out.length);
        return all;
    }

    public byte[] DecryptData(int handle, byte[] data) {
        if (data == null || data.length < IV_LEN) {
            return null;
        }
        return crypt(handle, Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LEN), data, IV_LEN);
    }

    public synchronized void disconnectDev(int handle) {
        if (handle != -1 && !handles.remove(handle)) {
            throw new IllegalArgumentException("unknown device handle " + handle);
        }
    }

    /** The serial number of this software key, made on first use. */
    public byte[] getDeviceSN() {
        byte[] sn = get("sn");
        if (sn == null) {
            byte[] raw = new byte[5];
            random.nextBytes(raw);
            StringBuilder s = new StringBuilder("SW");
            for (byte b : raw) {
                s.append(String.format("%02X", b));
            }
            sn = s.toString().getBytes();
            put("sn", sn);
        }
        return sn;
    }

    public boolean setId(byte[] id) {
        if (id == null) {
            return false;
        }
        put("id", id);
        return true;
    }

    public void savePublicKey(byte[] key) {
        put("public_key", key);
    }

    public void savePrivateKey(byte[] key) {
        put("private_key", key);
    }

    private synchronized byte[] crypt(int handle, int mode, byte[] iv, byte[] data, int offset) {
        byte[] key = get("id_key");
        if (!handles.contains(handle) || key == null || data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (Exception e) {
            return null;
        }
    }

    /** Binding record: salt, password hash and name, Base64 each, separated by ':'. */
    private void saveBinding(byte[] id, byte[] auth, String name) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String record = b64(salt) + ":" + b64(hash(auth, salt)) + ":" + b64((name == null ? "" : name).getBytes());
        prefs().edit().putString(bindingKey(id), record).commit();
    }

    private boolean checkAuth(byte[] id, byte[] auth) {
        String record = prefs().getString(bindingKey(id), null);
        if (record == null || auth == null) {
            return false;
        }
        String[] parts = record.split(":", -1);
        byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
        return MessageDigest.isEqual(Base64.decode(parts[1], Base64.NO_WRAP), hash(auth, salt));
    }

    private static byte[] hash(byte[] auth, byte[] salt) {
        try {
            char[] chars = new char[auth.length];
            for (int i = 0; i < auth.length; i++) {
                chars[i] = (char) (auth[i] & 0xff);
            }
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(chars, salt, 10000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bindingKey(byte[] id) {
        try {
            return "binding_" + b64(MessageDigest.getInstance("SHA-256").digest(id));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] get(String name) {
        String v = prefs().getString(name, null);
        return v == null ? null : Base64.decode(v, Base64.NO_WRAP);
    }

    private static void put(String name, byte[] value) {
        prefs().edit().putString(name, b64(value)).commit();
    }

    /** The key's store: the preferences of the app that loaded the SDK. */
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("askey", Context.MODE_PRIVATE);
    }
}
