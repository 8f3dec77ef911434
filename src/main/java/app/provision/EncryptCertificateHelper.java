/*
 * Keeps one certificate file, "EncryptCertificate", in the app's files directory, and uses it to
 * encrypt a string into a destination file. The diagnostic service, reached through SFHelper,
 * either downloads into that file or, given the Base64 form of the parsed X.509 certificate, does
 * the encryption. getCertificatePath creates an empty file when none exists, so hasCertificate
 * treats a zero-length file as no certificate. backupCertificate, restoreCertificate and
 * deleteBackup rename, restore or remove a ".bak" copy beside it, so a caller can keep the old
 * certificate while a new one is fetched.
 */
package app.provision;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.cisco.jabber.jcf.diagnosticservicemodule.CertificateDownloadCallback;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class EncryptCertificateHelper {

    /**
     * Moves the current certificate aside for restoreCertificate to bring back; the rename result
     * is not checked, and nothing happens when no certificate file exists.
     */
    public static void backupCertificate(Context c) {
        File file = new File(c.getFilesDir(), "EncryptCertificate");
        if(file.exists()) {
            file.renameTo(new File(c.getFilesDir(), "EncryptCertificate.bak"));
        }
    }

    public static void deleteBackup(Context c) {
        File file = new File(c.getFilesDir(), "EncryptCertificate.bak");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The target path comes from getCertificatePath, which may first create an empty file; when
     * the diagnostic service is null no download starts and the callback is never handed on.
     */
    public static void downloadCertificate2(Context c, CertificateDownloadCallback callback) {
        if (SFHelper.getDiagnosticService() != null) {
            SFHelper.getDiagnosticService().downloadCertificate(getCertificatePath(c), callback);
        }
    }

    /**
     * Fails only when getCertificatePath returns "", which means the file neither existed nor
     * could be created; otherwise encryptCertToFile decides the result.
     */
    public static boolean encryptPrt(Context c, String prt, String path) {
        String s = getCertificatePath(c);
        if (TextUtils.isEmpty(s)) {
            Logger.error(Logger.LoggerModule.LIFECYCLE, EncryptCertificateHelper.class, "encryptPRT", "Can not find Certificate");
            return false;
        } else {
            return encryptCertToFile(s, prt, path);
        }
    }

    /**
     * Parses the file as X.509 and Base64-encodes its DER bytes on one line with no wrapping. A
     * missing or unparsable file, such as the empty one getCertificatePath creates, leaves
     * encodedCert as "" and the method returns false.
     */
    private static boolean encryptCertToFile(String certPath, String prt, String destPath) {
        String encodedCert = "";
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            FileInputStream file = new FileInputStream(certPath);
            X509Certificate encryptPublicKey = (X509Certificate) factory.generateCertificate(file);
            encodedCert = Base64.encodeToString(encryptPublicKey.getEncoded(), Base64.NO_CLOSE|Base64.NO_WRAP);
        } catch (CertificateException | FileNotFoundException e) {
            Logger.error(Logger.LoggerModule.LIFECYCLE, SystemServiceManager.class, "encryptPRT", "Certification exception :%s", e);
        }

        if (TextUtils.isEmpty(encodedCert)) {
            Logger.error(Logger.LoggerModule.LIFECYCLE, SystemServiceManager.class, "encryptPRT", "Certificate format is not valid");
            return false;
        } else {
            Logger.debug(Logger.LoggerModule.LIFECYCLE, SystemServiceManager.class, "encryptPRT", "encodedCert length=" + encodedCert.length());
            if (SFHelper.getDiagnosticService() != null) {
                return SFHelper.getDiagnosticService().publicKeyEncryptToFile(encodedCert, prt, destPath);
            }
        }
        // Reached only when the diagnostic service is null.
        return false;
    }


    /**
     * Returns the absolute path, creating an empty file first if needed; any creation failure or
     * throwable gives "".
     */
    private static String getCertificatePath(Context c) {
        File root = c.getFilesDir();
        File file = new File(root, "EncryptCertificate");
        if (!file.exists()) {
            try {
                try {
                    boolean result = file.createNewFile();
                    if (!result) {
                        return "";
                    }
                } catch (IOException e) {
                    Logger.error(Logger.LoggerModule.LIFECYCLE, EncryptCertificateHelper.class, "getEncryptCertPath", "IOException %s", e);
                    return "";
                }
            } catch (Throwable t) {
                return "";
            }
        }

        return file.getAbsolutePath();
    }

    public static boolean hasCertificate(Context c) {
        File file = new File(c.getFilesDir(), "EncryptCertificate");
        // A zero-length file counts as absent, because getCertificatePath can create the file
        // empty.
        return file.exists() && file.length() > 0;
    }

    /**
     * Without a backup nothing changes; if the current file exists and cannot be deleted, both
     * files stay as they are and the backup is not renamed.
     */
    public static void restoreCertificate(Context c) {
        File file = new File(c.getFilesDir(), "EncryptCertificate");
        File bak = new File(c.getFilesDir(), "EncryptCertificate.bak");
        if (bak.exists()) {
            if(file.exists() && !file.delete()) {
                return;
            }

            bak.renameTo(file);
        }
    }


}
