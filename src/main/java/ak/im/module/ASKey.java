/*
 * Adapts the software key SDK wrapper to the AKey contract: a single lazily built instance is
 * registered with the key manager, and each operation forwards to ASKeyWrapper. Identity keys,
 * binding commands and one-shot message crypto go straight to the wrapper. File encryption and
 * decryption stream files in chunks through one device handle, opened per call and released in a
 * finally block. Several contract methods give fixed answers here, such as startCommand and
 * challenge.
 */
package ak.im.module;

import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import com.view.askey.api.ASKeyWrapper;

import codec.ByteUtils;
import crypto.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * AKey中的一种类型
 */
public class ASKey extends AKey {

    /**
     * Added to the 512-byte MTU to give the 528-byte read size that fileDecrypt uses for each
     * encrypted chunk.
     */
    public static final int ASKEY_IV_LEN            = 16;
    private static final String TAG                 =  "ASKey";
    public    static final int ASKEY_DATA_MTU       = 512;
    public    static final int ASKEY_DATA_BLOCK_LEN = 512;
    public    static final String ASKEY_DEFAULT_PATH = "askey_dafault_path";
    final ASKeyWrapper asKeyWrapper                 = ASKeyWrapper.getInstance();

    /**
     * Created on the first addDefaultASKey call and reused after that; the constructor is private,
     * so this is the only way to obtain one.
     */
    private static ASKey instance;
    /**
     * 直接由ASKEY的SDK中生成ID和ID秘钥
     */
    private ASKey() {
        // Starts attached, as a software key, with an empty serial number until generateSN sets
        // one.
        type = "akey.sw";
        status = "attached";
        setSerialNumber("");
    }


    /**
     * 添加默认的aKey
     */
    public static ASKey addDefaultASKey(AKeyManager manager) {
        if (instance == null) {
            instance = new ASKey();
        }
        // Registers the same instance on every call, so repeated calls re-add it under the same
        // path instead of creating a new key.
        manager.addAKey(ASKEY_DEFAULT_PATH, instance);
        return instance;
    }

    @Override
    public byte[] generateIdKey(String type) {
        byte[] IDKey;
        // Only akey.tf, akey.bt and akey.sw use the plain ID key; every other type string,
        // including unknown ones, takes the AU key route. A null type throws NullPointerException.
        if (type.equals("akey.tf") || type.equals("akey.bt") || type.equals("akey.sw")) {
            IDKey = asKeyWrapper.generateIDKey();
        }
        else {
            IDKey = asKeyWrapper.generateIDKeyForAUKey();
        }
        Log.i(TAG, "IDKey generated");
        return IDKey;
    }

    @Override
    public boolean storeIdKey(String type, byte[] key) {
        if (type.equals("akey.tf") || type.equals("akey.bt") || type.equals("akey.sw")) {
            asKeyWrapper.storeIDKey(key);
        }
        else {
            // reverse the two 128-byte halves separately, then join them again

            byte[] inputD = new byte[128];
            // This branch needs a key of at least 256 bytes or arraycopy throws, and bytes past
            // 256 are dropped.
            byte[] inputE = new byte[128];
            System.arraycopy(key, 0, inputD, 0, 128);
            System.arraycopy(key, 128, inputE, 0, 128);
            byte[] swapD = ByteUtils.revertByteArray(inputD);
            byte[] swapE = ByteUtils.revertByteArray(inputE);
            byte[] rst = new byte[256];
            System.arraycopy(swapD, 0, rst, 0, 128);
            System.arraycopy(swapE, 0, rst, 128, 128);
            asKeyWrapper.storeIDKeyForAUKey(rst);
        }
        // Returns true whatever the wrapper did, since its store calls give no checked result.
        return true;
    }

    public void generateSN(String identify) {
        // The serial is "S" plus the first 11 upper-cased characters of the MD5 string of identify
        // joined with the current date value. It is therefore 12 characters long and changes with
        // the time of the call; a digest shorter than 11 characters makes substring throw.
        String toBeDigested = identify + DateUtils.getCurDateLong();
        String digestedStr  = Md5Util.MD5Encode(toBeDigested);
        String rst = "S" + digestedStr.toUpperCase().substring(0, 11);
        setSerialNumber(rst);
    }

    @Override
    public boolean binding(int type, String identify, String password, String newAuthPass) {
        byte[] idesBytes = identify.getBytes();
        // identify is zero-padded into 128 bytes and passwords into 16 bytes. An identify longer
        // than 128 bytes, or a password longer than 16 characters, makes arraycopy throw
        // IndexOutOfBoundsException.
        byte[] identityArray = new byte[128];
        Log.w(TAG, "before bingding,bytes len:" + identityArray.length);
        System.arraycopy(idesBytes, 0, identityArray, 0, idesBytes.length);
        byte[] authInfo = new byte[16];
        byte[] newAuthInfo = new byte[16];

        // Command codes are 0 bind, 1 activate, 2 change key with old and new passwords, 3 unbind,
        // 4 match identity only, and 5 force a new key without the old one. Any other code returns
        // false without calling the wrapper.
        switch (type) {
            case 0: { //绑定
                System.arraycopy(password.getBytes(), 0, authInfo, 0, password.length());
                return asKeyWrapper.binding(identityArray, authInfo, getName());
            }
            case 1: { //激活
                System.arraycopy(password.getBytes(), 0, authInfo, 0, password.length());

                return asKeyWrapper.activate(identityArray, authInfo);
            }
            case 2: {//变更
                /**
                 * 注意，这里的密码换秘钥命令，password放的是旧的秘钥，newAuthPass放的是新的秘钥
                 */
                System.arraycopy(password.getBytes(), 0, authInfo, 0, password.length());
                System.arraycopy(newAuthPass.getBytes(), 0, newAuthInfo, 0, newAuthPass.length());
                return asKeyWrapper.updateBindingInfo(identityArray, getName(), authInfo, newAuthInfo);
            }
            case 3: {//解绑
                // The serial number is cleared before unbinding, so it stays empty even if the
                // wrapper call fails.
                setSerialNumber("");
                System.arraycopy(password.getBytes(), 0, authInfo, 0, password.length());
                return asKeyWrapper.unbinding(identityArray, authInfo);
            }
            case 4://检查AKEY 是否匹配
                return asKeyWrapper.match(identityArray);
            case 5:
                /**
                 * 强制修改秘钥
                 */
                System.arraycopy(newAuthPass.getBytes(), 0, newAuthInfo, 0, newAuthPass.length());
                return asKeyWrapper.forcedUpdate(identityArray, getName(), newAuthInfo);
            default:
                break;
        }
        return false;
    }

    @Override
    public byte[] messageEncrypt(byte [] in) {
        // Opens and closes a device handle around the single call, so no handle is kept between
        // messages.
        int handle    = asKeyWrapper.connectDev();
        byte[] encMsg = asKeyWrapper.EncryptData(handle, in);
        asKeyWrapper.disconnectDev(handle);
        return encMsg;
    }

    @Override
    public byte[] messageDecrypt(byte[] in) {
        int handle     = asKeyWrapper.connectDev();
        byte[] decrMsg = asKeyWrapper.DecryptData(handle, in);
        asKeyWrapper.disconnectDev(handle);
        return decrMsg;
    }

    private static void closeQuietly(FileInputStream is) {
        // A null stream is a no-op, and a close failure is only printed, never rethrown.
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean fileDecrypt(String encrFileName, String tgtFileName) {
        Log.i(TAG, "Decrypt encr file = " + encrFileName + ", plain file = " + tgtFileName + " by thread " + Thread.currentThread().getId());
        File tgtFile    = new File(tgtFileName);
        File srcFile    = new File(encrFileName);
        long lenWritten = 0;
        FileInputStream is = null;
        FileOutputStream os;

        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(tgtFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            closeQuietly(is);
            return false;
        }

        long srcLen       = srcFile.length();
        int octetsPerIV   = ASKEY_IV_LEN;
        // Example: with full reads, a 1100-byte encrypted file is read as 528, 528 and 44 bytes.
        // Each read is decrypted as its own unit, so chunk boundaries are taken to fall every 528
        // bytes.
        byte[] tmpRd      = new byte[ASKEY_DATA_MTU + octetsPerIV];
        int numBlksToProc = (int) srcLen / (ASKEY_DATA_MTU + octetsPerIV);
        long numTailBytes = srcLen % (ASKEY_DATA_MTU + octetsPerIV);

        // One handle serves all chunks and is released in finally on every path past this point,
        // including read and write errors.
        int devHandle = asKeyWrapper.connectDev();

        try {
            // Every output block is counted into lenWritten for the closing log line. A short last
            // read is passed on at its own length.
            int read;
            while ((read = is.read(tmpRd)) != -1) {
                byte[] msgDec = asKeyWrapper.DecryptData(devHandle, Arrays.copyOf(tmpRd, read));
                os.write(msgDec, 0, msgDec.length);
                lenWritten += msgDec.length;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            asKeyWrapper.disconnectDev(devHandle);
            // A failure while closing returns false from finally, which replaces the true the
            // method would otherwise return.
            try {
                is.close();
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        Log.i(TAG, "file Decrypt: src len = " + srcLen + ", tgt len = " + lenWritten);
        return true;
    }

    @Override
    public boolean fileEncrypt(String srcFileName, String tgtFileName) {
        Log.i(TAG, "fileEncrypt plain file = " + srcFileName + ", encr file = " + tgtFileName + " by thread " + Thread.currentThread().getId());
        File srcFile = new File(srcFileName);
        File encFile = new File(tgtFileName);
        FileInputStream is = null;
        FileOutputStream os;

        try {
            is = new FileInputStream(srcFile);
            os = new FileOutputStream(encFile);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            closeQuietly(is);
            return false;
        }

        // The plain file is read and encrypted in 512-byte chunks; the last one keeps its length.
        byte[] tmpRd      = new byte[ASKEY_DATA_MTU];
        srcFile.length();

        int devHandle = asKeyWrapper.connectDev();
        try {
            int read;
            while ((read = is.read(tmpRd)) != -1) {
                // Each chunk is encrypted separately with the shared handle, and no byte count is
                // kept on this path.
                byte[] msgDec = asKeyWrapper.EncryptData(devHandle, Arrays.copyOf(tmpRd, read));
                os.write(msgDec, 0, msgDec.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            asKeyWrapper.disconnectDev(devHandle);
            try {
                is.close();
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public byte[] getDeviceSN() {
        return asKeyWrapper.getDeviceSN();
    }

    @Override
    public boolean setId(byte[] data) {
        return asKeyWrapper.setId(data);
    }

    /**
     * Both command hooks do nothing for this key type and report success.
     */
    @Override
    public boolean startCommand() {
        return true;
    }

    @Override
    public boolean stopCommand() {
        return true;
    }

    @Override
    public boolean setPublicKey(byte[] key) {
        // The key storage result is not checked, so these setters report true whenever the wrapper
        // does not throw.
        asKeyWrapper.savePublicKey(key);
        return true;
    }

    @Override
    public boolean setPrivateKey(byte[] key) {
        asKeyWrapper.savePrivateKey(key);
        return true;
    }

    @Override
    public byte[] challenge(byte [] challengeMessage) {
        // This key type answers no challenge and always returns null.
        return null;
    }

    @Override
    public int getDataMtuSize() {
        // The MTU and block sizes are both the same 512-byte value here.
        return ASKEY_DATA_MTU;
    }

    @Override
    public int getDataBlkSize() {
        return ASKEY_DATA_BLOCK_LEN;
    }
}
