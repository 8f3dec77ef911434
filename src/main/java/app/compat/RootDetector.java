package app.compat;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class RootDetector {

    private static String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su"
    };

    private static String[] SU_COMMANDS = {
            "/system/xbin/which su",
            "/system/bin/which su",
            "which su"
    };

    private static boolean IS_ROOTED;

    static {
        // Detection runs once, when the class is first loaded. The process launches below happen
        // then, on whichever thread touches the class first.
        IS_ROOTED = detectRoot();
    }

    private static boolean detectRoot() {
        // The checks short-circuit from cheapest to most costly, so a match on build tags or a
        // file skips the process launches.
        return hasTestKeys() || hasSuBinary() || hasSuCommand();
    }

    /**
     * Checks whether an executable su binary exists at a known path.
     */

    private static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            File file = new File(path);
            // A file that exists but is not executable by this app does not count as a match.
            if (file.exists() && file.canExecute())
                return true;
        }
        return false;
    }

    /**
     * Read ro.build.tags and check for the "test-keys" value.
     */

    private static boolean hasTestKeys() {
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Tries executing a command which is common to be used with root workarounds.
     */

    private static boolean hasSuCommand() {
        // From API 29 onward this probe always reports false without launching anything.
        if (SdkLevels.isAtLeastQ) {
            return false;
        }
        for (String command : SU_COMMANDS) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec(command);
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                // Any output line counts as a match. No output, or any exception from exec or
                // read, moves on to the next command.
                if (in.readLine() != null) {
                    return true;
                }
            } catch (Exception ignored) {

            } finally {
                if (process != null) {
                    // This runs whether or not a line was read, so no child process outlives its
                    // probe.
                    process.destroy();
                }
            }
        }
        return false;
    }

    /**
     * Checks whether the current device is rooted.
     * <p>
     * Returns the result computed once when this class was loaded.
     */
    public static boolean isRooted() {
        return IS_ROOTED;
    }
}
