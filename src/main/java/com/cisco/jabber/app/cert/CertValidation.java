/*
 * Wraps the JDK certificate APIs for the validation flow. Certificates come in through
 * translatePEMtoCertificate and are checked against the platform store by verifyCertificates,
 * which returns the failure instead of throwing it. They can then be saved by installCertificate
 * and later matched by isTrustedByApplication; both map an alias to the same file through
 * trustedFile. hashName, getDigest and getSerialNumber share toHex for their display strings.
 * Errors become null, false or an empty string rather than exceptions.
 */
package com.cisco.jabber.app.cert;

import android.util.Base64;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate helpers: parsing, fingerprints, checks against the system trust store, and the
 * certificates the user chose to trust, kept in the app's files (one PEM file per alias).
 */
public final class CertValidation {
    /**
     * The folder under the app's private files directory that holds one .pem file per alias.
     */
    private static final String TRUSTED_DIR = "trusted_certs";

    private CertValidation() {
    }

    /** A name for the certificate: the hex SHA-1 of its encoded form, or "" if it can't be read. */
    public static String hashName(X509Certificate cert) {
        if (cert == null) {
            return "";
        }
        try {
            // No separator is used, so the result is 40 uppercase hex digits for the 20-byte
            // digest.
            return toHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()), "");
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            return "";
        }
    }

    /**
     * The fingerprint as colon-separated hex pairs. algorithm may be written with or without the
     * hyphen ("SHA256", "SHA-256").
     */
    public static String getDigest(X509Certificate cert, String algorithm) {
        // Only a SHA name lacking the hyphen is rewritten: "SHA256" becomes "SHA-256" and "SHA1"
        // becomes "SHA-1", while "SHA-256" or "MD5" pass through unchanged. An unknown name yields
        // "" through the catch, and a null algorithm throws before the try.
        String name = algorithm.startsWith("SHA") && !algorithm.startsWith("SHA-")
                ? "SHA-" + algorithm.substring(3) : algorithm;
        try {
            return toHex(MessageDigest.getInstance(name).digest(cert.getEncoded()), ":");
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            return "";
        }
    }

    public static String getSerialNumber(X509Certificate cert) {
        // BigInteger.toByteArray is two's complement, so a serial whose top bit is set gains a
        // leading zero byte: 0x80 prints as "00:80", while 0x7F prints as "7F".
        return toHex(cert.getSerialNumber().toByteArray(), ":");
    }

    public static boolean isCertExpired(X509Certificate cert) {
        if (cert == null) {
            return false;
        }
        try {
            // Checks against the current time. A certificate that is not yet valid also counts as
            // expired, and a null one never does.
            cert.checkValidity();
            return false;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return true;
        }
    }

    /** Reads a PEM or DER certificate; null when it can't be parsed. */
    public static X509Certificate translatePEMtoCertificate(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // generateCertificate accepts both Base64 PEM text and binary DER, and returns only
            // the first certificate in the data.
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(data));
        } catch (CertificateException | ClassCastException e) {
            Logger.warn(Logger.LoggerModule.LIFECYCLE, CertValidation.class, "translatePEMtoCertificate", e.toString());
            return null;
        }
    }

    public static X509Certificate translatePEMtoCertificate(String pem) {
        // US-ASCII is enough because PEM text is Base64 plus ASCII header lines.
        return pem == null ? null : translatePEMtoCertificate(pem.getBytes(StandardCharsets.US_ASCII));
    }

    /** The system's default trust manager, or null if there is none. */
    public static X509TrustManager createDefaultTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CAs.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Logger.warn(Logger.LoggerModule.LIFECYCLE, CertValidation.class, "createDefaultTrustManager", e.toString());
        }
        return null;
    }

    /**
     * Checks the chain against the system trust store. Returns null when it is trusted, otherwise
     * the reason it is not.
     */
    public static CertificateException verifyCertificates(X509Certificate[] chain, String authType) {
        X509TrustManager manager = createDefaultTrustManager();
        if (manager == null) {
            return new CertificateException("no trust manager");
        }
        try {
            // checkServerTrusted signals failure by throwing; each throw is turned into the return
            // value, so callers test for null instead of catching.
            manager.checkServerTrusted(chain, authType);
            return null;
        } catch (CertificateException e) {
            return e;
        } catch (IllegalArgumentException e) {
            return new CertificateException(e);
        }
    }

    /** True when the user trusted this very certificate under alias before. */
    public static boolean isTrustedByApplication(X509Certificate cert, String alias) {
        if (cert == null || alias == null) {
            return false;
        }
        File file = trustedFile(alias);
        if (!file.isFile()) {
            return false;
        }
        try {
            X509Certificate stored = translatePEMtoCertificate(Files.readAllBytes(file.toPath()));
            // Matches on the full DER bytes, not on name or fingerprint, so a renewed certificate
            // under the same alias does not count as trusted until it is installed again.
            return stored != null && Arrays.equals(stored.getEncoded(), cert.getEncoded());
        } catch (IOException | CertificateEncodingException e) {
            return false;
        }
    }

    /** Stores the certificate as trusted under alias, replacing what was stored there. */
    public static boolean installCertificate(X509Certificate cert, String alias) {
        if (cert == null || alias == null) {
            return false;
        }
        File file = trustedFile(alias);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        // FileOutputStream truncates an existing file, which is how an earlier certificate under
        // the same alias gets replaced.
        try (OutputStream out = new FileOutputStream(file)) {
            // Base64.DEFAULT breaks lines and ends with a newline, so the END marker lands on its
            // own line as PEM readers expect.
            String pem = "-----BEGIN CERTIFICATE-----\n"
                    + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                    + "-----END CERTIFICATE-----\n";
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
            return true;
        } catch (IOException | CertificateEncodingException e) {
            Logger.warn(Logger.LoggerModule.LIFECYCLE, CertValidation.class, "installCertificate", e.toString());
            return false;
        }
    }

    private static File trustedFile(String alias) {
        // Only letters, digits, '.', '_' and '-' are kept, so an alias can't leave the folder.
        String name = alias.replaceAll("[^A-Za-z0-9._-]", "_");
        // For example, alias "host:443" becomes trusted_certs/host_443.pem under the app's files
        // directory.
        return new File(new File(JabberApplication.getContext().getFilesDir(), TRUSTED_DIR), name + ".pem");
    }

    private static String toHex(byte[] bytes, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Masking with 0xff turns the signed byte into 0–255, so byte -1 prints as "FF" rather
            // than a negative value; an empty array gives "".
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
