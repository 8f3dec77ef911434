/*
 * Process-wide string store over the private SharedPreferences file named global_settings, reached
 * through getInstance. The single instance is built when the class loads, so the application
 * object must already exist by then.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.cisco.jabber.droid.JabberApplication;

public final class OnboardingPrefs {
    final static private String[] FTE_KEYS = new String[]{
            "eula_version",
            "welcome_version",
            "drawer_fte_started",
            "contact_fte_started",
            "menu_fte_started",
            "profile_fte_started",
            "chat_fte_started",
            "search_fte_started",
            "emoticons_tab_fte_started",
            "emoticons_fte_started",
            "key_is_pre_jabber_app_existed",
            "room_list_fte_started",
            "self_management_fte_started",
            "emoticons_animated_fte_started",
            "all_room_fte_started",
            "mention_fte_started",
            "is_secure_phone_mode",
            "ac_video_layout_fte_started",
            "ac_video_on_off_fte_started",
            "create_space_fte_started",
            "space_info_fte_started",
            "check_presence_fte_started",
            "EnableFTE"
    };

    /**
     * Created eagerly with the class, not on the first getInstance call, so every caller shares
     * one prefs handle.
     */
    private static OnboardingPrefs INSTANCE = new OnboardingPrefs();

    private final SharedPreferences prefs;

    private OnboardingPrefs() {
        prefs = JabberApplication.getApplication()
                .getSharedPreferences("global_settings", Context.MODE_PRIVATE);
    }

    public static OnboardingPrefs getInstance() {
        return INSTANCE;
    }

    public String getString(String propName, String defValue) {
        // Returns defValue when the name has never been stored.
        return prefs.getString(propName, defValue);
    }

    public void putString(String propName, String propValue) {
        // apply makes the value visible to getString at once and writes it to disk in the
        // background, without reporting a failure.
        prefs.edit().putString(propName, propValue).apply();
    }
}
