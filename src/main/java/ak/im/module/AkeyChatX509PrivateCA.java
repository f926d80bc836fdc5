/*
 * Loads private CA certificates from one PEM source and formats them for display. openCaStream
 * picks the source: a file named by a system property takes precedence over the bundled asset.
 * getCertificates parses every X.509 certificate from that stream, and localCertInfo prints
 * subject, issuer, serial, validity and a SHA-256 fingerprint for each certificate.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.content.Context;

import app.AppContextProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 企业服务器（发现服务、应用服务）证书的私有 CA。证书(PEM)来自系统属性 akeychat.private_ca 指定的文件，
 * 没有设置时来自应用 assets 中的 akeychat_private_ca.pem
 */
public class AkeyChatX509PrivateCA {
    private static final String TAG = "AkeyChatX509PrivateCA";
    public static final String PROPERTY_CA_FILE = "akeychat.private_ca";
    public static final String ASSET_CA_FILE = "akeychat_private_ca.pem";

    /**
     * 读取私有 CA 证书；没有或不能解析时为空列表
     */
    public static List<X509Certificate> getCertificates() {
        List<X509Certificate> result = new ArrayList<>();
        // try-with-resources accepts a null resource, and it closes the stream once parsing ends.
        try (InputStream in = openCaStream()) {
            if (in == null) {
                return result;
            }
            // generateCertificates reads every certificate in the stream, so a PEM file holding
            // several certificates yields several entries.
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
            for (Certificate c : certs) {
                if (c instanceof X509Certificate) {
                    result.add((X509Certificate) c);
                }
            }
        } catch (Exception e) {
            // Errors are logged and never thrown to callers.
            Log.w(TAG, "load private ca failed: " + e.getMessage());
        }
        return result;
    }

    private static InputStream openCaStream() throws Exception {
        String path = System.getProperty(PROPERTY_CA_FILE);
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            // A named file that is missing or is a directory only logs a warning, and the asset is
            // used instead.
            if (file.isFile()) {
                return new FileInputStream(file);
            }
            Log.w(TAG, "ca file not found: " + path);
        }
        Context context = AppContextProvider.get();
        // With no app context there is no asset to read, so the result is an empty list.
        if (context == null) {
            return null;
        }
        try {
            return context.getAssets().open(ASSET_CA_FILE);
        } catch (Exception e) {
            // A missing asset is not an error; getCertificates then returns an empty list.
            return null;
        }
    }

    /**
     * 本地私有 CA 证书的说明文字（调试命令 "#certdebug#" 显示）
     */
    public static String localCertInfo() {
        List<X509Certificate> certs = getCertificates();
        if (certs.isEmpty()) {
            return "no local private CA certificate";
        }
        StringBuilder sb = new StringBuilder();
        for (X509Certificate cert : certs) {
            // The serial number is printed in lowercase hexadecimal.
            sb.append("subject: ").append(cert.getSubjectX500Principal().getName()).append('\n')
                    .append("issuer: ").append(cert.getIssuerX500Principal().getName()).append('\n')
                    .append("serial: ").append(cert.getSerialNumber().toString(16)).append('\n')
                    .append("valid: ").append(cert.getNotBefore()).append(" - ").append(cert.getNotAfter()).append('\n')
                    .append("sha256: ").append(fingerprint(cert)).append("\n\n");
        }
        // trim removes the blank line left after the last certificate.
        return sb.toString().trim();
    }

    private static String fingerprint(X509Certificate cert) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Each digest byte becomes two uppercase hex digits, with colons between bytes;
                // e.g. bytes 0x0A, 0xFF give "0A:FF", and 32 bytes give 95 chars.
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            // "?" keeps the info text intact if hashing or encoding fails.
            return "?";
        }
    }
}
