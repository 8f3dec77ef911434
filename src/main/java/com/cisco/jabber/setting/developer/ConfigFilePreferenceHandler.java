/*
 * Keeps a fixed list of five config files under the app's files directory, each paired with a
 * short name, and reports which of them exist on disk. The list is built once in the static
 * initializer, so the directory is resolved from the application when the class first loads.
 */
package com.cisco.jabber.setting.developer;

import androidx.core.util.Pair;

import com.cisco.jabber.droid.JabberApplication;

import java.io.File;
import java.util.ArrayList;

public class ConfigFilePreferenceHandler extends DevPreference {
    /**
     * Absolute path ending in '/', so the relative file names below are appended directly.
     */
    private static final String configDirectory = (JabberApplication.getApplication().getFilesDir().getAbsolutePath() + "/Cisco/Unified Communications/Jabber/CSF/Config/");
    private static final ArrayList<Pair<String, String>> configFiles = new ArrayList();

    static {
        configFiles.add(new Pair("jabberLocalConfig", configDirectory + "jabberLocalConfig.xml"));
        configFiles.add(new Pair("cachedPresenceConfigStore", configDirectory + "Cache/cachedPresenceConfigStore.xml"));
        configFiles.add(new Pair("cachedPresenceProductModeStore", configDirectory + "Cache/cachedPresenceProductModeStore.xml"));
        configFiles.add(new Pair("cachedTFTPConfigStore", configDirectory + "Cache/cachedTftpConfigStore.xml"));
        configFiles.add(new Pair("cachedUcm90ConfigStore", configDirectory + "Cache/cachedUcm90ConfigStore.xml"));
    }

    /**
     * Returns a new list in the same order as configFiles, keeping only pairs whose path (second)
     * exists; it is empty when none exist. Existence is checked again on every call, so files
     * created or deleted since the last call are reflected.
     */
    public static ArrayList<Pair<String, String>> getExistingConfigFiles() {
        ArrayList<Pair<String, String>> existingConfigFiles = new ArrayList();
        for (Pair<String, String> fileFeaturePair : configFiles) {
            if (new File(fileFeaturePair.second).exists()) {
                existingConfigFiles.add(fileFeaturePair);
            }
        }
        return existingConfigFiles;
    }
}
