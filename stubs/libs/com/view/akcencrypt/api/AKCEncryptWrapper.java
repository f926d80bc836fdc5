package com.view.akcencrypt.api;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the key maker's AKCEncrypt SDK (com.view.akcencrypt.api), a native library that no
 * registry serves; its end-to-end crypto primitives are done here in Java with the JDK: P-256 keys
 * (public = X||Y, 64 bytes; private = 32 bytes), an X3DH root key, an HMAC-SHA256 chain,
 * HKDF-SHA256 and AES-128-CBC. Every method returns null when its input is unusable.
 */
public class AKCEncryptWrapper {
    private static final AKCEncryptWrapper INSTANCE = new AKCEncryptWrapper();
    private static final byte[] HKDF_INFO = "AKC".getBytes();
    private ECParameterSpec p256;

    public static AKCEncryptWrapper getInstance() {
        return INSTANCE;
    }

    /**
     * Sender side: identity private, ephemeral (one-time) private, peer signed public, peer
     * identity public, peer one-time public.
     */
    public byte[] NativeSenderRootKey(byte[] idPrivate, byte[] ephemeralPrivate, byte[] peerSignedPublic,
                                      byte[] peerIdPublic, byte[] peerOneTimePublic) {
        return rootKey(dh(idPrivate, peerSignedPublic), dh(ephemeralPrivate, peerIdPublic),
                dh(ephemeralPrivate, peerSignedPublic), dh(ephemeralPrivate, peerOneTimePublic));
    }

    /**
     * Receiver side (the mirror of the sender): sender identity public, sender ephemeral public,
     * signed private, identity private, one-time private.
     */
    public byte[] NativeReceiverRootKey(byte[] peerIdPublic, byte[] peerEphemeralPublic, byte[] signedPrivate,
                                        byte[] idPrivate, byte[] oneTimePrivate) {
        return rootKey(dh(signedPrivate, peerIdPublic), dh(idPrivate, peerEphemeralPublic),
                dh(signedPrivate, peerEphemeralPublic), dh(oneTimePrivate, peerEphemeralPublic));
    }

    /** The chain key after steps HMAC-SHA256(key, 0x02) steps. */
    public byte[] NativeChainKey(byte[] rootKey, int steps) {
        if (rootKey == null) {
            return null;
        }
        byte[] key = rootKey;
        for (int i = 0; i < steps; i++) {
            key = hmac(key, new byte[]{0x02});
        }
        return key;
    }

    /** The message factor of a key id: SHA-256 of it. */
    public byte[] NativeMessageMF(byte[] input) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(input);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] NativeEncryptData(byte[] data, int length, byte[] key, byte[] iv) {
        return aes(Cipher.ENCRYPT_MODE, data, length, key, iv);
    }

    public byte[] NativeDecryptData(byte[] data, int length, byte[] key, byte[] iv) {
        return aes(Cipher.DECRYPT_MODE, data, length, key, iv);
    }

    /** HKDF-SHA256 (no salt) of keyMaterial, outLength bytes. */
    public byte[] NativeHKDF(byte[] keyMaterial, long outLength) {
        if (keyMaterial == null || outLength <= 0 || outLength > 255 * 32) {
            return null;
        }
        byte[] prk = hmac(new byte[32], keyMaterial);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        for (int i = 1; out.size() < outLength; i++) {
            byte[] input = new byte[block.length + HKDF_INFO.length + 1];
            System.arraycopy(block, 0, input, 0, block.length);
            System.arraycopy(HKDF_INFO, 0, input, block.length, HKDF_INFO.length);
            input[input.length - 1] = (byte) i;
            block = hmac(prk, input);
            out.write(block, 0, block.length);
        }
        return Arrays.copyOf(out.toByteArray(), (int) outLength);
    }

    private byte[] rootKey(byte[]... secrets) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] s : secrets) {
            if (s == null) {
                return null;
            }
            all.write(s, 0, s.length);
        }
        return NativeHKDF(all.toByteArray(), 32);
    }

    private byte[] dh(byte[] privateKey, byte[] publicKey) {
        if (privateKey == null || publicKey == null || privateKey.length != 32 || publicKey.length != 64) {
            return null;
        }
        try {
            ECParameterSpec spec = curve();
            KeyFactory factory = KeyFactory.getInstance("EC");
            PrivateKey priv = factory.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, privateKey), spec));
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(publicKey, 0, 32)),
                    new BigInteger(1, Arrays.copyOfRange(publicKey, 32, 64)));
            PublicKey pub = factory.generatePublic(new ECPublicKeySpec(point, spec));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(priv);
            agreement.doPhase(pub, true);
            return agreement.generateSecret();
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized ECParameterSpec curve() throws Exception {
        if (p256 == null) {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            p256 = params.getParameterSpec(ECParameterSpec.class);
        }
        return p256;
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] data, int length, byte[] key, byte[] iv) {
        if (data == null || key == null || iv == null || length < 0 || length > data.length) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv, 0, 16));
            return cipher.doFinal(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }
}
