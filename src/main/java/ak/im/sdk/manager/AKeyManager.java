package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import org.jivesoftware.smack.packet.IQ;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import ak.application.AKApplication;
import ak.im.module.AKey;
import ak.im.module.ASKey;
import ak.im.module.AkeyChatX509PrivateCA;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import app.AppContextProvider;
import callback.SecModeCallback;
import codec.Base64Codec;
import constant.ActionConstants;
import crypto.Md5Util;
import events.AKeyStatusChangedEvent;
import events.RefreshSessionEvent;
import events.SecurityModeChangedEvent;
import iq.ManagerIQ;

/**
 * The AKeys (encryption keys: the software key and hardware keys), the security mode that sends
 * messages end-to-end encrypted, the app lock, and the end-to-end crypto: every user has a P-256
 * identity key and signed key whose public halves the server hands out; a message to a user is
 * keyed X3DH-style with a fresh ephemeral key, a group message with the group's secret.
 */
public class AKeyManager {
    private static final String TAG = "AKeyManager";
    /** The end-to-end format this client speaks (message.prop.encryptVer). */
    private static final long E2E_VERSION = 1;
    private static final long FILE_E2E_VERSION = 2;
    private static final int TAG_LEN = 32;

    private static final AKeyManager instance = new AKeyManager();
    private static volatile boolean security;

    public static AKeyManager getInstance() {
        return instance;
    }

    public static boolean isSecurity() {
        return security;
    }

    private final Map<String, AKey> akeys = new ConcurrentHashMap<>();
    private volatile AKey workingAKey;
    private final Map<String, Akeychat.KeyBundle> peerBundles = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AKCEncryptWrapper crypto = AKCEncryptWrapper.getInstance();

    private AKeyManager() {
    }

    // =========================================================================================
    // AKeys
    // =========================================================================================

    /** Registers a key found at path; an attached key becomes the working key when there is none. */
    public void addAKey(String path, AKey key) {
        akeys.put(path, key);
        if (workingAKey == null && "attached".equals(key.getStatus()) && isBound(key)) {
            workingAKey = key;
            EventBusHelper.sendEvent(new AKeyStatusChangedEvent());
        }
    }

    private boolean isBound(AKey key) {
        return key.binding(4, AccountManager.getInstance().getUsername(), "", "");
    }

    /** The attached key that encrypts, or null. */
    public AKey getWorkingAKey() {
        return workingAKey;
    }

    /** "attached" while a working key is there, else "detached". */
    public String getAKeyStatus() {
        return workingAKey != null ? "attached" : "detached";
    }

    /** A hardware key (TF card or Bluetooth) is the working key. */
    public boolean isBindABKey() {
        AKey key = workingAKey;
        return key != null && ("akey.bt".equals(key.getType()) || "akey.tf".equals(key.getType()));
    }

    /**
     * The software key of this device is registered and matched with the user; the user's first
     * login on this device binds it (with a new ID key when the key holds none yet), with no
     * password until the first security passcode is given.
     */
    public void matchASKey() {
        ASKey key = ASKey.addDefaultASKey(this);
        String user = AccountManager.getInstance().getUsername();
        if (!isBound(key)) {
            if (TextUtils.isEmpty(key.getName())) {
                key.generateSN(user);
            }
            if (!key.binding(0, user, "", "")) {
                key.storeIdKey(key.getType(), key.generateIdKey(key.getType()));
                key.binding(0, user, "", "");
            }
            addAKey(ASKey.ASKEY_DEFAULT_PATH, key);
        }
        Log.i(TAG, "software key status:" + getAKeyStatus());
    }

    /** Looks for a hardware key: each registered one answers whether it is attached. */
    public void scanABKeyTest() {
        for (Map.Entry<String, AKey> e : akeys.entrySet()) {
            AKey key = e.getValue();
            if (!(key instanceof ASKey) && key.startCommand() && isBound(key)) {
                workingAKey = key;
                EventBusHelper.sendEvent(new AKeyStatusChangedEvent());
                return;
            }
        }
        Log.i(TAG, "no hardware key found");
    }

    /** Without a working key, the screens are told to look for one. */
    public void noWorkAKeySendScanMessage() {
        if (workingAKey == null) {
            AppContextProvider.get().sendBroadcast(new Intent(ActionConstants.AKEY_STATUS_UPDATE));
        }
    }

    /** Shows the security-mode switch while a key can encrypt (and the switch is not hidden). */
    public static void showSecModeSwitch(View fab) {
        if (fab == null) {
            return;
        }
        fab.setVisibility(getInstance().workingAKey != null ? View.VISIBLE : View.GONE);
        fab.setSelected(security);
    }

    /**
     * Binds the software key to the account being signed up; [0] its identity key (Base64, "" when
     * the key made none), [1] its serial number.
     */
    public String[] bindingAkeyWhenSignUp() {
        ASKey key = ASKey.addDefaultASKey(this);
        byte[] idKey = key.generateIdKey("akey.sw");
        if (idKey != null) {
            key.storeIdKey("akey.sw", idKey);
        }
        key.generateSN(AccountManager.getInstance().getUsername());
        return new String[]{idKey == null ? "" : Base64Codec.encodeBytes(idKey), key.getName()};
    }

    /** The password encrypted for the server (RSA with its certificate's key); "" when it cannot be. */
    public String encryptPasswordByPublicKey(String password) {
        try {
            List<X509Certificate> certs = AkeyChatX509PrivateCA.getCertificates();
            PublicKey key = certs.isEmpty() ? null : certs.get(0).getPublicKey();
            if (key == null || !"RSA".equals(key.getAlgorithm())) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64Codec.encodeBytes(cipher.doFinal(password.getBytes("utf-8")));
        } catch (Exception e) {
            Log.w(TAG, "password not encrypted:" + e.getMessage());
            return "";
        }
    }

    // =========================================================================================
    // security mode
    // =========================================================================================

    /**
     * Opens or closes the security mode; opening takes the working key activated with its
     * password, the passcode code (the first passcode given becomes the key's password). The
     * callback gets 3 when done, 1 for a wrong passcode or no working key, 2 when the server could
     * not be told.
     */
    public void verifySecurityCode(ActivityBaseApi activity, String key, String code, Akeychat.SecurityOperate op,
                                   SecModeCallback callback) {
        if (op == Akeychat.SecurityOperate.OpenSafeMode && !activateWorkingAKey(code == null ? "" : code)) {
            callback.onResult(1);
            return;
        }
        io.reactivex.Observable.fromCallable(() -> setSecurityMode(op == Akeychat.SecurityOperate.OpenSafeMode, true))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ok -> callback.onResult(ok ? 3 : 2), e -> callback.onResult(2));
    }

    private boolean activateWorkingAKey(String code) {
        AKey key = workingAKey;
        String user = AccountManager.getInstance().getUsername();
        if (key == null || code.length() > 16) {
            return false;
        }
        return key.binding(1, user, code, "")
                || !code.isEmpty() && key.binding(1, user, "", "") && key.binding(2, user, "", code);
    }

    /** Leaves the security mode (telling the server with notifyServer); true when it was left. */
    public boolean closeSecurityMode(boolean notifyServer) {
        return setSecurityMode(false, notifyServer);
    }

    private boolean setSecurityMode(boolean on, boolean notifyServer) {
        if (notifyServer) {
            try {
                Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("security.mode.set", IQ.Type.set,
                        Akeychat.SecurityModeRequest.newBuilder().setOperate(on ? Akeychat.SecurityOperate.OpenSafeMode
                                : Akeychat.SecurityOperate.CloseSafeMode).build()));
                if (result.getReturnCode() != 0) {
                    Log.w(TAG, "security mode refused:" + result.getDescription());
                    return false;
                }
            } catch (Exception e) {
                Log.w(TAG, "security mode not set:" + e.getMessage());
                return false;
            }
        }
        security = on;
        EventBusHelper.sendEvent(new SecurityModeChangedEvent());
        // the session list shows other sessions in security mode
        EventBusHelper.sendEvent(new RefreshSessionEvent("security mode " + on));
        AppContextProvider.get().sendBroadcast(new Intent(ActionConstants.ACTION_SECURITY_CHANGED));
        return true;
    }

    private static SharedPreferences prefs() {
        return AppContextProvider.get().getSharedPreferences("akey_" + AccountManager.getInstance().getUsername(),
                Context.MODE_PRIVATE);
    }

    // =========================================================================================
    // app lock: the screen is covered until the unlock code is typed
    // =========================================================================================

    /** Locks the activity coming back from the background, when the user set an unlock code. */
    public void runInBackgroundStartLock(Activity activity) {
        if (!TextUtils.isEmpty(AccountManager.getInstance().getPatternUnlockCode())) {
            startNowLock(activity);
        }
    }

    public void startNowLock() {
        startNowLock(AKApplication.getTopActivity());
    }

    /** Covers the activity's content with the unlock view. */
    public void startNowLock(Activity activity) {
        String code = AccountManager.getInstance().getPatternUnlockCode();
        if (activity == null || TextUtils.isEmpty(code)) {
            return;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        AKApplication.isLocking = true;
        if (content.getChildCount() > 1) {
            return;
        }
        LinearLayout cover = new LinearLayout(activity);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(Color.WHITE);
        cover.setClickable(true);
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button unlock = new Button(activity);
        unlock.setText(android.R.string.ok);
        unlock.setOnClickListener(v -> {
            if (code.equals(Md5Util.MD5Encode(input.getText().toString()))) {
                AKApplication.isLocking = false;
                content.removeView(cover);
            } else {
                input.setText("");
            }
        });
        cover.addView(input);
        cover.addView(unlock);
        content.addView(cover, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // =========================================================================================
    // end-to-end crypto
    // =========================================================================================

    /** The key set (and the current message key material) of one message being sent. */
    public static class AttachEncryptInfo {
        public byte[] keyMaterial;
        Akeychat.E2EMessageHead head;
    }

    public static class EncryptInfo {
        public byte[] key;
        Akeychat.E2EMessageHead head;
    }

    /** How a handler's message is encrypted. */
    public enum EncryptType {
        SINGLE, GROUP
    }

    public static class NoWorkingAKey extends Exception {
        public NoWorkingAKey() {
            super("no working akey");
        }
    }

    public static class NoUser extends Exception {
        public NoUser() {
            super("no user");
        }
    }

    /**
     * Whether messages of that format are end-to-end encrypted the way this client does it (2: the
     * same, with the attachment's file encrypted under its file key).
     */
    public boolean isIncluded(long encryptVer) {
        return encryptVer == E2E_VERSION || encryptVer == FILE_E2E_VERSION;
    }

    /** A file's bytes under its 32-byte file key (AES-128-CBC: key, then IV), as encryptVer 2 sends them. */
    public byte[] encryptFile(byte[] fileKey, byte[] data) {
        return crypto.NativeEncryptData(data, data.length, fileKey, Arrays.copyOfRange(fileKey, 16, 32));
    }

    /** The plain bytes of a file downloaded under its file key; null when they are not. */
    public byte[] decryptFile(byte[] fileKey, byte[] data) {
        return crypto.NativeDecryptData(data, data.length, fileKey, Arrays.copyOfRange(fileKey, 16, 32));
    }

    /**
     * Fills the 16-byte message key, 16-byte IV and 32-byte MAC key of a message: derived from the
     * chain key and the message factor mf.
     */
    public static void generateMessageKeyIVMac(byte[] key, byte[] iv, byte[] mac, byte[] mf, byte[] chainKey) {
        fillKeys(hmac(chainKey, mf), key, iv, mac);
    }

    private static void fillKeys(byte[] keyMaterial, byte[] key, byte[] iv, byte[] mac) {
        byte[] block = hmac(keyMaterial, new byte[]{1});
        System.arraycopy(block, 0, key, 0, 16);
        System.arraycopy(block, 16, iv, 0, 16);
        System.arraycopy(hmac(keyMaterial, new byte[]{2}), 0, mac, 0, 32);
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(key, "HmacSHA256"));
            return m.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes sure the server holds this user's key bundle (made here when there is none); 0 when it does. */
    public int queryMyKeyBundle() {
        try {
            SharedPreferences prefs = prefs();
            if (!prefs.contains("id_private")) {
                KeyPair id = newKeyPair();
                KeyPair signed = newKeyPair();
                prefs.edit().putString("id_private", b64(priv(id))).putString("id_public", b64(pub(id)))
                        .putString("signed_private", b64(priv(signed))).putString("signed_public", b64(pub(signed)))
                        .putLong("signed_key_id", System.currentTimeMillis()).apply();
            }
            Akeychat.KeyBundle mine = Akeychat.KeyBundle.newBuilder().setUsername(AccountManager.getInstance().getUsername())
                    .setIdentityPublic(ByteString.copyFrom(Base64Codec.decode(prefs.getString("id_public", ""))))
                    .setSignedPublic(ByteString.copyFrom(Base64Codec.decode(prefs.getString("signed_public", ""))))
                    .setSignedKeyId(prefs.getLong("signed_key_id", 0)).build();
            Akeychat.KeyBundle stored = fetchBundle(mine.getUsername());
            if (stored != null && stored.equals(mine)) {
                return 0;
            }
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("keybundle.set", IQ.Type.set, mine));
            return result.getReturnCode() == 0 ? 0 : 1;
        } catch (Exception e) {
            Log.w(TAG, "key bundle failed:" + e.getMessage());
            return 1;
        }
    }

    private Akeychat.KeyBundle fetchBundle(String username) throws Exception {
        Akeychat.KeyBundleResponse response = Akeychat.KeyBundleResponse.parseFrom(ManagerIQ.query("keybundle.get",
                IQ.Type.get, Akeychat.KeyBundleRequest.newBuilder().setUsername(username).build()));
        return response.getResult().getReturnCode() == 0 && response.hasBundle() ? response.getBundle() : null;
    }

    private Akeychat.KeyBundle peerBundle(User user) throws Exception {
        Akeychat.KeyBundle bundle = peerBundles.get(user.getName());
        if (bundle == null) {
            bundle = fetchBundle(user.getName());
            if (bundle == null) {
                throw new IllegalStateException("no key bundle of " + user.getName());
            }
            peerBundles.put(user.getName(), bundle);
        }
        return bundle;
    }

    private KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"), random);
        return g.generateKeyPair();
    }

    private static byte[] priv(KeyPair kp) {
        return fixed(((ECPrivateKey) kp.getPrivate()).getS());
    }

    private static byte[] pub(KeyPair kp) {
        ECPublicKey p = (ECPublicKey) kp.getPublic();
        byte[] out = new byte[64];
        System.arraycopy(fixed(p.getW().getAffineX()), 0, out, 0, 32);
        System.arraycopy(fixed(p.getW().getAffineY()), 0, out, 32, 32);
        return out;
    }

    /** A number as exactly 32 big-endian bytes. */
    private static byte[] fixed(BigInteger n) {
        byte[] b = n.toByteArray();
        byte[] out = new byte[32];
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, out, 32 - len, len);
        return out;
    }

    private static String b64(byte[] b) {
        return Base64Codec.encodeBytes(b);
    }

    private byte[] mine(String name) throws Exception {
        return Base64Codec.decode(prefs().getString(name, ""));
    }

    /** A fresh message to peer: its ephemeral key in the head, its key material. */
    private AttachEncryptInfo singleKeys(User peer) throws Exception {
        Akeychat.KeyBundle bundle = peerBundle(peer);
        KeyPair eph = newKeyPair();
        byte[] ephPub = pub(eph);
        byte[] peerSigned = bundle.getSignedPublic().toByteArray();
        byte[] root = crypto.NativeSenderRootKey(mine("id_private"), priv(eph), peerSigned,
                bundle.getIdentityPublic().toByteArray(), peerSigned);
        if (root == null) {
            throw new IllegalStateException("no root key for " + peer.getName());
        }
        AttachEncryptInfo info = new AttachEncryptInfo();
        info.head = Akeychat.E2EMessageHead.newBuilder().setEphemeralKey(ByteString.copyFrom(ephPub))
                .setSignedKeyId(bundle.getSignedKeyId()).build();
        info.keyMaterial = hmac(crypto.NativeChainKey(root, 1), crypto.NativeMessageMF(ephPub));
        // kept with the user's keys: the sender's own copy, pulled again with the history, opens with it
        prefs().edit().putString("sent_" + b64(ephPub), b64(info.keyMaterial)).apply();
        return info;
    }

    /** The key material of a message from sender with that head, as its receiver. */
    private byte[] receivedSingleKeys(User sender, Akeychat.E2EMessageHead head) throws Exception {
        byte[] ephPub = head.getEphemeralKey().toByteArray();
        byte[] signedPrivate = mine("signed_private");
        byte[] root = crypto.NativeReceiverRootKey(peerBundle(sender).getIdentityPublic().toByteArray(), ephPub,
                signedPrivate, mine("id_private"), signedPrivate);
        if (root == null) {
            throw new IllegalStateException("no root key from " + sender.getName());
        }
        return hmac(crypto.NativeChainKey(root, 1), crypto.NativeMessageMF(ephPub));
    }

    /** A fresh group message: random factor in the head, key material from the group's secret. */
    private EncryptInfo groupKeys(Group group) {
        byte[] factor = new byte[16];
        random.nextBytes(factor);
        EncryptInfo info = new EncryptInfo();
        info.head = Akeychat.E2EMessageHead.newBuilder().setEphemeralKey(ByteString.copyFrom(factor)).build();
        info.key = groupKeyMaterial(group, info.head);
        return info;
    }

    private byte[] groupKeyMaterial(Group group, Akeychat.E2EMessageHead head) {
        byte[] secret = GroupManager.getInstance().getGroupSecret(group.getSimpleName());
        if (secret == null) {
            throw new IllegalStateException("no secret of group " + group.getSimpleName());
        }
        byte[] chain = crypto.NativeChainKey(crypto.NativeHKDF(secret, 32), 1);
        return hmac(chain, crypto.NativeMessageMF(head.getEphemeralKey().toByteArray()));
    }

    private byte[] seal(byte[] keyMaterial, byte[] plain) {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        byte[] mac = new byte[32];
        fillKeys(keyMaterial, key, iv, mac);
        byte[] ct = crypto.NativeEncryptData(plain, plain.length, key, iv);
        byte[] out = Arrays.copyOf(ct, ct.length + TAG_LEN);
        System.arraycopy(hmac(mac, ct), 0, out, ct.length, TAG_LEN);
        return out;
    }

    private byte[] open(byte[] keyMaterial, byte[] sealed) {
        if (sealed.length <= TAG_LEN) {
            throw new IllegalStateException("message too short");
        }
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        byte[] mac = new byte[32];
        fillKeys(keyMaterial, key, iv, mac);
        byte[] ct = Arrays.copyOf(sealed, sealed.length - TAG_LEN);
        byte[] tag = Arrays.copyOfRange(sealed, sealed.length - TAG_LEN, sealed.length);
        if (!java.security.MessageDigest.isEqual(tag, hmac(mac, ct))) {
            throw new IllegalStateException("message altered");
        }
        return crypto.NativeDecryptData(ct, ct.length, key, iv);
    }

    /** [message, quoted message or null, quoted head or null], each Base64 of an E2EMessage / head. */
    private String[] encrypt(byte[] keyMaterial, Akeychat.E2EMessageHead head, String plain, String refBody,
                             byte[] refHead, ChatMessage message) throws Exception {
        if (message != null) {
            message.setE2EHead(head);
            message.setEncryptVer(E2E_VERSION);
        }
        String body = b64(Akeychat.E2EMessage.newBuilder().setHead(head)
                .setBody(ByteString.copyFrom(seal(keyMaterial, plain.getBytes("utf-8")))).build().toByteArray());
        String ref = refBody == null ? null : b64(seal(keyMaterial, refBody.getBytes("utf-8")));
        String refH = refHead == null ? null : b64(refHead);
        return new String[]{body, ref, refH};
    }

    /** [text, quoted text or null, quoted head as given]. */
    private String[] decrypt(byte[] keyMaterial, ChatMessage message, String refBody, String refHead) throws Exception {
        String content = new String(open(keyMaterial, message.getE2EMessage().getBody().toByteArray()), "utf-8");
        String ref = TextUtils.isEmpty(refBody) ? null : new String(open(keyMaterial, Base64Codec.decode(refBody)), "utf-8");
        return new String[]{content, ref, refHead};
    }

    public String[] encryptSingleText(User peer, String content, String refBody, byte[] refHead) throws Exception {
        AttachEncryptInfo info = singleKeys(peer);
        return encrypt(info.keyMaterial, info.head, content, refBody, refHead, null);
    }

    public String[] encryptAttachment(User peer, String json, String refBody, byte[] refHead, ChatMessage message) {
        try {
            AttachEncryptInfo info = singleKeys(peer);
            return encrypt(info.keyMaterial, info.head, json, refBody, refHead, message);
        } catch (Exception e) {
            Log.w(TAG, "attachment not encrypted:" + e.getMessage());
            return null;
        }
    }

    public String[] encryptAttachment(AttachEncryptInfo info, String json, String refBody, byte[] refHead, ChatMessage message) {
        try {
            return encrypt(info.keyMaterial, info.head, json, refBody, refHead, message);
        } catch (Exception e) {
            Log.w(TAG, "attachment not encrypted:" + e.getMessage());
            return null;
        }
    }

    public String[] encryptAttachment(Group group, String json, String refBody, byte[] refHead, ChatMessage message) {
        try {
            EncryptInfo info = groupKeys(group);
            return encrypt(info.key, info.head, json, refBody, refHead, message);
        } catch (Exception e) {
            Log.w(TAG, "group attachment not encrypted:" + e.getMessage());
            return null;
        }
    }

    public String[] encryptAttachment(EncryptInfo info, String json, String refBody, byte[] refHead, ChatMessage message) {
        try {
            return encrypt(info.key, info.head, json, refBody, refHead, message);
        } catch (Exception e) {
            Log.w(TAG, "group attachment not encrypted:" + e.getMessage());
            return null;
        }
    }

    /** The keys of a file sent to peer (its file key is derived from keyMaterial). */
    public AttachEncryptInfo getSingleAttachEncryptInfo(User peer, String srcPath) {
        try {
            return singleKeys(peer);
        } catch (Exception e) {
            Log.w(TAG, "no keys to send " + srcPath + ":" + e.getMessage());
            return null;
        }
    }

    public EncryptInfo getGroupAttachEncryptInfo(Group group, String path) {
        try {
            return groupKeys(group);
        } catch (Exception e) {
            Log.w(TAG, "no keys to send " + path + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * A message with user (the other party), from user or sent to user from this device: null when it
     * is not for this device or was altered.
     */
    public String[] decryptSingle(User user, ChatMessage message, String refBody, String refHead) {
        try {
            if (user == null || message.getE2EMessage() == null) {
                return null;
            }
            Akeychat.E2EMessageHead head = message.getE2EMessage().getHead();
            String sent = prefs().getString("sent_" + b64(head.getEphemeralKey().toByteArray()), null);
            return decrypt(sent != null ? Base64Codec.decode(sent) : receivedSingleKeys(user, head), message, refBody, refHead);
        } catch (Exception e) {
            Log.w(TAG, "single message not decrypted:" + e.getMessage());
            return null;
        }
    }

    public String[] decryptGroup(Group group, ChatMessage message, String refBody, String refHead) {
        try {
            return decrypt(groupKeyMaterial(group, message.getE2EMessage().getHead()), message, refBody, refHead);
        } catch (Exception e) {
            Log.w(TAG, "group message not decrypted:" + e.getMessage());
            return null;
        }
    }

    /** A message of the older format, encrypted with the sender's AKey (type akeyType). */
    public String decryptData(User user, String cipher, String akeyType) throws NoWorkingAKey, NoUser {
        AKey key = workingAKey;
        if (key == null) {
            throw new NoWorkingAKey();
        }
        if (user == null) {
            throw new NoUser();
        }
        try {
            byte[] plain = key.messageDecrypt(Base64Codec.decode(cipher));
            return plain == null ? "" : new String(plain, "utf-8");
        } catch (Exception e) {
            Log.w(TAG, "not decrypted with " + akeyType + ":" + e.getMessage());
            return "";
        }
    }
}
