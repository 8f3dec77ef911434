// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.diagnosticservicemodule;

import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Gets the certificate for encrypting problem reports from the server and encrypts report files with
 * its public key.
 */
public class DiagnosticService {
    public DiagnosticService() {
    }

    /**
     * Writes the certificate the server side holds to the path; Failed when it holds none or the file
     * cannot be written. The callback is told on the calling thread.
     */
    public void downloadCertificate(String path, CertificateDownloadCallback callback) {
        CertificateDownloadResult result = CertificateDownloadResult.Failed;
        byte[] certificate = SystemServerSide.getEncryptionCertificate();
        if (certificate != null && path != null && !path.isEmpty()) {
            try (OutputStream out = new FileOutputStream(path)) {
                out.write(certificate);
                result = CertificateDownloadResult.Success;
            } catch (IOException e) {
                result = CertificateDownloadResult.Failed;
            }
        }
        if (callback != null) {
            callback.OnCertificateDownloadResult(result);
        }
    }

    /**
     * Encrypts the file at sourcePath into destPath for the holder of the certificate (Base64 DER):
     * a fresh AES-256-GCM key encrypts the content and the certificate's RSA key wraps that key.
     * The output holds the wrapped key's length and bytes, the 12-byte IV, then the ciphertext.
     */
    public boolean publicKeyEncryptToFile(String encodedCertificate, String sourcePath, String destPath) {
        byte[] content = null;
        try {
            byte[] der = Base64.getDecoder().decode(encodedCertificate.trim());
            PublicKey publicKey = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
            content = Files.readAllBytes(new File(sourcePath).toPath());

            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey key = generator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = aes.doFinal(content);

            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] wrappedKey = rsa.doFinal(key.getEncoded());

            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(destPath))) {
                out.writeInt(wrappedKey.length);
                out.write(wrappedKey);
                out.write(iv);
                out.write(encrypted);
            }
            return true;
        } catch (GeneralSecurityException | IOException | IllegalArgumentException | NullPointerException e) {
            return false;
        } finally {
            if (content != null) {
                Arrays.fill(content, (byte) 0);
            }
        }
    }

    /**
     * A page listing the current config values, one "key = value" line each, HTML-escaped.
     */
    public DiagnosticReport getReport() {
        String values = com.cisco.jabber.jcf.servicefactory.SFHelper.getConfigService().getAllConfigForPRT();
        String escaped = values.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new DiagnosticReport("<html><head><title>Diagnostics</title></head><body><pre>"
                + escaped + "</pre></body></html>");
    }

    /**
     * Called before a problem report is collected. This stand-in buffers no diagnostic state, so
     * there is nothing to flush first.
     */
    public void prepare() {
    }
}
