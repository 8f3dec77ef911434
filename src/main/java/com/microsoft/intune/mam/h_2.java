/*
 * Holds public int constants in two groups. The first eight are initialized where they are
 * declared, so they are compile-time constants that are copied into code using them when that code
 * is compiled. Changing one of them means recompiling that code. The other eighteen are blank
 * finals assigned in the static initializer, so they are read from this class at run time and
 * cannot serve as switch case labels.
 */
package com.microsoft.intune.mam;

public final class h_2
{
    public static final int intune_account_disallowed = 2131887315;
    public static final int intune_account_disallowed_fmt = 2131887316;
    public static final int intune_account_removed_fmt = 2131887317;
    public static final int intune_allowed_account_explanation = 2131887318;
    public static final int intune_allowed_accounts_description = 2131887319;
    public static final int intune_allowed_accounts_explanation_all_added = 2131887320;
    public static final int intune_allowed_accounts_title = 2131887321;
    public static final int wg_offline_branding_managed_by = 2131888602;
    /**
     * From here on, each field is blank and gets its value in the static block below.
     */
    public static final int wg_offline_cancel;
    public static final int wg_offline_close;
    public static final int wg_offline_get_the_app;
    public static final int wg_offline_go_back;
    public static final int wg_offline_initialization_failure;
    public static final int wg_offline_learn_more;
    public static final int wg_offline_mamca_failed_message;
    public static final int wg_offline_mamca_failed_title;
    public static final int wg_offline_must_restart;
    public static final int wg_offline_ok;
    public static final int wg_offline_policy_required_message;
    public static final int wg_offline_sharing_blocked_dialog_text;
    public static final int wg_offline_sharing_blocked_dialog_title;
    public static final int wg_offline_show_diagnostics_message;
    public static final int wg_offline_ssp_install_required_message;
    public static final int wg_offline_ssp_install_required_message_ngms;
    public static final int wg_offline_ssp_removed_notify_system_wipe;
    public static final int wg_offline_ssp_removed_notify_wipe;

    static {
        // Each blank final above must be assigned exactly once here or the class does not compile;
        // the order of assignment does not matter.
        wg_offline_cancel = 2131888603;
        wg_offline_close = 2131888604;
        wg_offline_get_the_app = 2131888605;
        wg_offline_go_back = 2131888606;
        wg_offline_initialization_failure = 2131888607;
        wg_offline_learn_more = 2131888608;
        wg_offline_mamca_failed_message = 2131888609;
        wg_offline_mamca_failed_title = 2131888610;
        wg_offline_must_restart = 2131888611;
        wg_offline_ok = 2131888612;
        wg_offline_policy_required_message = 2131888613;
        wg_offline_sharing_blocked_dialog_text = 2131888614;
        wg_offline_sharing_blocked_dialog_title = 2131888615;
        wg_offline_show_diagnostics_message = 2131888616;
        wg_offline_ssp_install_required_message = 2131888617;
        wg_offline_ssp_install_required_message_ngms = 2131888618;
        wg_offline_ssp_removed_notify_system_wipe = 2131888619;
        wg_offline_ssp_removed_notify_wipe = 2131888620;
    }
}
