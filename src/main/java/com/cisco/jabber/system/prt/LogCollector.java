/*
 * Collects the app's log files and packs them into zips. Log files live in files/logs, and zips
 * are built in cache/prt, which gatherLogs empties first so only the newest report remains.
 * gatherLogs writes the metadata plus every log file into one zip, optionally encrypts it, and
 * records the result's path for getZipLogPath. exportLog builds a separate zip without metadata.
 * gatherLogs, getZipLogPath and clearLogFiles synchronize on the singleton, so the recorded path
 * is never read while a report is being built.
 */
package com.cisco.jabber.system.prt;

import android.content.Context;
import android.net.Uri;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.Logger;

import app.provision.EncryptCertificateHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the app's log files (files/logs: the trace of the last crash, the media statistics, the
 * saved logcat) and packs them for problem reports and log exports (cache/prt). A report zip also
 * carries the report's metadata; when the admin turns on report encryption it is encrypted for
 * the downloaded report certificate and only the encrypted file is sent.
 */
public final class LogCollector {
    private static final String LAST_LOG_FILE_NAME = "LastLogTrace.txt";
    private static final String MEDIA_STAT_FILE_NAME = "MediaStatistics.txt";
    private static final String METADATA_ENTRY_NAME = "ProblemReportMetadata.txt";
    private static final String REPORT_ZIP_NAME = "ProblemReport.zip";
    private static final String ENCRYPTED_REPORT_NAME = "ProblemReport.zip.enc";
    private static final String EXPORT_ZIP_NAME = "ExportLog.zip";

    /**
     * Created lazily by getInstance from the application context, so the singleton holds no
     * activity.
     */
    private static LogCollector instance;

    private final Context context;
    private final File logDir;
    private final File reportDir;
    /**
     * Paths of the last gathered report: one entry after a successful gatherLogs, empty after a
     * failure or clearLogFiles.
     */
    private final List<String> zipLogPath = new ArrayList<>();

    private LogCollector(Context context) {
        this.context = context;
        this.logDir = new File(context.getFilesDir(), "logs");
        this.reportDir = new File(context.getCacheDir(), "prt");
    }

    public static synchronized LogCollector getInstance() {
        if (instance == null) {
            instance = new LogCollector(JabberApplication.getContext().getApplicationContext());
        }
        return instance;
    }

    /** The folder of the log files; created if missing. */
    public File getLogDir() {
        // mkdirs does nothing when the folder already exists, so every caller gets a folder that
        // is there.
        logDir.mkdirs();
        return logDir;
    }

    public String getMediaStatLogPath() {
        return new File(getLogDir(), MEDIA_STAT_FILE_NAME).getPath();
    }

    public boolean isEnablePrtEncryption() {
        return JcfServiceManager.getInstance().getConfigManager().getSettingsDelegate().isPrtEncryptionEnabled();
    }

    /** Writes the stack trace of a crash, so the report sent after the crash has it. */
    public void captureLastLogTrace(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // FileOutputStream truncates, so only the latest crash trace is kept.
        try (OutputStream out = new FileOutputStream(new File(getLogDir(), LAST_LOG_FILE_NAME))) {
            out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Logger.error(Logger.LoggerModule.JABBER, this, "captureLastLogTrace", "cannot write: %s", ex.getMessage());
        }
    }

    public void deleteLastLog() {
        // Uses the field directly, without creating the folder; deleting a missing file just
        // returns false.
        new File(logDir, LAST_LOG_FILE_NAME).delete();
    }

    /**
     * Packs the log files and the metadata into a report. Returns false when the zip cannot be
     * written or, with encryption on, cannot be encrypted; getZipLogPath() then holds nothing.
     */
    public synchronized boolean gatherLogs(String metaData) {
        // The recorded path and old zips are cleared first, so a failure below leaves nothing
        // stale for getZipLogPath.
        zipLogPath.clear();
        clearDir(reportDir);
        reportDir.mkdirs();
        File zip = new File(reportDir, REPORT_ZIP_NAME);
        try {
            writeZip(zip, listLogFiles(), metaData);
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, this, "gatherLogs", "cannot write the report: %s", e.getMessage());
            return false;
        }
        if (isEnablePrtEncryption()) {
            File encrypted = new File(reportDir, ENCRYPTED_REPORT_NAME);
            boolean done = EncryptCertificateHelper.encryptPrt(context, zip.getPath(), encrypted.getPath());
            // The plain zip is deleted whether or not encryption worked; only the encrypted file
            // is ever recorded when encryption is on.
            zip.delete();
            if (!done) {
                Logger.error(Logger.LoggerModule.JABBER, this, "gatherLogs", "cannot encrypt the report");
                return false;
            }
            zipLogPath.add(encrypted.getPath());
        } else {
            zipLogPath.add(zip.getPath());
        }
        return true;
    }

    /** The files of the last gathered report (one entry), empty after a failure. */
    public synchronized List<String> getZipLogPath() {
        // A read-only copy, so callers keep a fixed snapshot even if gatherLogs runs again.
        return Collections.unmodifiableList(new ArrayList<>(zipLogPath));
    }

    /**
     * Copies the image of a report attachment next to the report, as screenshot_<index>, and
     * returns the copy's path.
     */
    public String getScreenshotPath(int index, Uri attachment) {
        reportDir.mkdirs();
        // Each index gives its own file: index 2 writes screenshot_2.png, and the same index again
        // overwrites it.
        File target = new File(reportDir, "screenshot_" + index + ".png");
        try (InputStream in = context.getContentResolver().openInputStream(attachment);
             OutputStream out = new FileOutputStream(target)) {
            // The output file already exists once its stream is opened, so a null input leaves it
            // empty.
            if (in != null) {
                copy(in, out);
            }
        } catch (IOException | SecurityException e) {
            Logger.error(Logger.LoggerModule.JABBER, this, "getScreenshotPath", "cannot copy %s: %s", attachment, e.getMessage());
        }
        return target.getPath();
    }

    /**
     * Packs the log files, plus the config file when a path is given, into one zip for saving
     * outside the app. Returns the zip's path, or "" when it cannot be written.
     */
    public String exportLog(String allConfigPath) {
        reportDir.mkdirs();
        List<File> files = listLogFiles();
        // The config file is added only when the path names an existing regular file; null, empty
        // or missing paths are skipped.
        if (allConfigPath != null && !allConfigPath.isEmpty() && new File(allConfigPath).isFile()) {
            files.add(new File(allConfigPath));
        }
        File zip = new File(reportDir, EXPORT_ZIP_NAME);
        try {
            // Null metadata means no metadata entry. A config file whose name matches a log file's
            // makes putNextEntry throw ZipException, an IOException, and the export then returns
            // "".
            writeZip(zip, files, null);
        } catch (IOException e) {
            Logger.error(Logger.LoggerModule.JABBER, this, "exportLog", "cannot write the export: %s", e.getMessage());
            return "";
        }
        return zip.getPath();
    }

    /** Deletes all log files and packed reports. */
    public synchronized void clearLogFiles() {
        // Only direct files go, because clearDir does not recurse and File.delete fails on
        // non-empty subfolders.
        clearDir(logDir);
        clearDir(reportDir);
        zipLogPath.clear();
    }

    private List<File> listLogFiles() {
        List<File> files = new ArrayList<>();
        // listFiles returns null when the folder cannot be read, which gives an empty list.
        File[] all = getLogDir().listFiles();
        if (all != null) {
            for (File file : all) {
                // Subfolders are skipped, so only top-level files are packed.
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static void writeZip(File zip, List<File> files, String metaData) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (metaData != null) {
                out.putNextEntry(new ZipEntry(METADATA_ENTRY_NAME));
                out.write(metaData.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            for (File file : files) {
                // Entries are flat: each carries the file name without its folder.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static void clearDir(File dir) {
        // listFiles returns null when the folder is missing, so clearing a folder not yet created
        // does nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
