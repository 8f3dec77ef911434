package app.ui.emoticons;

import com.cisco.im.intune.R;

/**
 * Re-exposes string resource IDs from the app's generated R class as public constants in the
 * emoticon package, each named exactly like the R.string field it copies. The IDs can be handed to
 * standard resource lookups such as Context.getString. The constants fall into blocks: abc_
 * strings, strings named for choosing, deleting and grouping emoticons, label and name pairs for
 * thirty emoticons, three unprefixed strings, and long runs of single emo_ entries.
 */
public final class EmoticonResourceIds {
    /**
     * Each constant's name must match its R.string field; the compiler rejects a name missing from
     * R, but not a constant whose value points at a different R field than its own name suggests.
     * The abc_ constants are kept in alphabetical order of their names, so a new one belongs at
     * its sorted position.
     */
    public static final int abc_action_bar_home_description = R.string.abc_action_bar_home_description;
    public static final int abc_action_bar_up_description = R.string.abc_action_bar_up_description;
    public static final int abc_action_menu_overflow_description = R.string.abc_action_menu_overflow_description;
    public static final int abc_action_mode_done = R.string.abc_action_mode_done;
    public static final int abc_activity_chooser_view_see_all = R.string.abc_activity_chooser_view_see_all;
    public static final int abc_activitychooserview_choose_application = R.string.abc_activitychooserview_choose_application;
    public static final int abc_capital_off = R.string.abc_capital_off;
    public static final int abc_capital_on = R.string.abc_capital_on;
    /**
     * The nine menu shortcut label constants differ only in the key word in the middle, which
     * makes a mismatched copy easy to miss when editing this run.
     */
    public static final int abc_menu_alt_shortcut_label = R.string.abc_menu_alt_shortcut_label;
    public static final int abc_menu_ctrl_shortcut_label = R.string.abc_menu_ctrl_shortcut_label;
    public static final int abc_menu_delete_shortcut_label = R.string.abc_menu_delete_shortcut_label;
    public static final int abc_menu_enter_shortcut_label = R.string.abc_menu_enter_shortcut_label;
    public static final int abc_menu_function_shortcut_label = R.string.abc_menu_function_shortcut_label;
    public static final int abc_menu_meta_shortcut_label = R.string.abc_menu_meta_shortcut_label;
    public static final int abc_menu_shift_shortcut_label = R.string.abc_menu_shift_shortcut_label;
    public static final int abc_menu_space_shortcut_label = R.string.abc_menu_space_shortcut_label;
    public static final int abc_menu_sym_shortcut_label = R.string.abc_menu_sym_shortcut_label;
    public static final int abc_prepend_shortcut_label = R.string.abc_prepend_shortcut_label;
    /**
     * abc_search_hint and the five abc_searchview_description constants sit together;
     * search_menu_title further down is a separate resource despite the similar wording.
     */
    public static final int abc_search_hint = R.string.abc_search_hint;
    public static final int abc_searchview_description_clear = R.string.abc_searchview_description_clear;
    public static final int abc_searchview_description_query = R.string.abc_searchview_description_query;
    public static final int abc_searchview_description_search = R.string.abc_searchview_description_search;
    public static final int abc_searchview_description_submit = R.string.abc_searchview_description_submit;
    public static final int abc_searchview_description_voice = R.string.abc_searchview_description_voice;
    /**
     * The _application variant copies its own R.string field and is not derived from
     * abc_shareactionprovider_share_with.
     */
    public static final int abc_shareactionprovider_share_with = R.string.abc_shareactionprovider_share_with;
    public static final int abc_shareactionprovider_share_with_application = R.string.abc_shareactionprovider_share_with_application;
    public static final int abc_toolbar_collapse_description = R.string.abc_toolbar_collapse_description;
    /**
     * The constant name mirrors R.string.choose_a_smily character for character, and callers must
     * use that exact spelling.
     */
    public static final int choose_a_smily = R.string.choose_a_smily;
    public static final int emo_delete_emoticon = R.string.emo_delete_emoticon;
    /**
     * These three names line up with the three constants in EmoticonGroupIds (animate, hide,
     * static), but here they are string resource IDs taken from R while those are literal ints, so
     * the two sets are not interchangeable.
     */
    public static final int emo_group_animate_emoticons = R.string.emo_group_animate_emoticons;
    public static final int emo_group_hide_emoticons = R.string.emo_group_hide_emoticons;
    public static final int emo_group_static_emoticons = R.string.emo_group_static_emoticons;
    /**
     * From here to emo_wavehand_name, thirty emoticons each get a _label and a _name constant,
     * listed alphabetically by emoticon word with the label first. Adding an emoticon to this set
     * means adding both constants, and both R.string fields must exist or the class will not
     * compile.
     */
    public static final int emo_angryface_label = R.string.emo_angryface_label;
    public static final int emo_angryface_name = R.string.emo_angryface_name;
    public static final int emo_beingcool_label = R.string.emo_beingcool_label;
    public static final int emo_beingcool_name = R.string.emo_beingcool_name;
    public static final int emo_beingcrazy_label = R.string.emo_beingcrazy_label;
    public static final int emo_beingcrazy_name = R.string.emo_beingcrazy_name;
    public static final int emo_burstintotears_label = R.string.emo_burstintotears_label;
    public static final int emo_burstintotears_name = R.string.emo_burstintotears_name;
    public static final int emo_chuckle_label = R.string.emo_chuckle_label;
    public static final int emo_chuckle_name = R.string.emo_chuckle_name;
    /**
     * emo_claphands_label and emo_claphands_name are distinct from the single emo_claphands
     * constant further down; each copies its own R field.
     */
    public static final int emo_claphands_label = R.string.emo_claphands_label;
    public static final int emo_claphands_name = R.string.emo_claphands_name;
    /**
     * The pair uses clinkingglasses, while the single entry further down is emo_clinking_glass;
     * the spellings differ and the resources are separate.
     */
    public static final int emo_clinkingglasses_label = R.string.emo_clinkingglasses_label;
    public static final int emo_clinkingglasses_name = R.string.emo_clinkingglasses_name;
    public static final int emo_confetti_label = R.string.emo_confetti_label;
    public static final int emo_confetti_name = R.string.emo_confetti_name;
    public static final int emo_cryoutloud_label = R.string.emo_cryoutloud_label;
    public static final int emo_cryoutloud_name = R.string.emo_cryoutloud_name;
    /**
     * This pair is separate from the single emo_poo constant at the end of the class.
     */
    public static final int emo_dancingpoo_label = R.string.emo_dancingpoo_label;
    public static final int emo_dancingpoo_name = R.string.emo_dancingpoo_name;
    public static final int emo_dizzy_label = R.string.emo_dizzy_label;
    public static final int emo_dizzy_name = R.string.emo_dizzy_name;
    public static final int emo_eyeswithlove_label = R.string.emo_eyeswithlove_label;
    public static final int emo_eyeswithlove_name = R.string.emo_eyeswithlove_name;
    public static final int emo_feelingawkward_label = R.string.emo_feelingawkward_label;
    public static final int emo_feelingawkward_name = R.string.emo_feelingawkward_name;
    public static final int emo_feelingshy_label = R.string.emo_feelingshy_label;
    public static final int emo_feelingshy_name = R.string.emo_feelingshy_name;
    public static final int emo_frown_label = R.string.emo_frown_label;
    public static final int emo_frown_name = R.string.emo_frown_name;
    public static final int emo_laughoutloud_label = R.string.emo_laughoutloud_label;
    public static final int emo_laughoutloud_name = R.string.emo_laughoutloud_name;
    public static final int emo_noworries_label = R.string.emo_noworries_label;
    public static final int emo_noworries_name = R.string.emo_noworries_name;
    /**
     * emo_okay_label and emo_okay_name are distinct from the single emo_okay constant in the last
     * block.
     */
    public static final int emo_okay_label = R.string.emo_okay_label;
    public static final int emo_okay_name = R.string.emo_okay_name;
    public static final int emo_popchampagne_label = R.string.emo_popchampagne_label;
    public static final int emo_popchampagne_name = R.string.emo_popchampagne_name;
    public static final int emo_questionmark_label = R.string.emo_questionmark_label;
    public static final int emo_questionmark_name = R.string.emo_questionmark_name;
    public static final int emo_raiseeyebrows_label = R.string.emo_raiseeyebrows_label;
    public static final int emo_raiseeyebrows_name = R.string.emo_raiseeyebrows_name;
    /**
     * rollingeyes here and emo_roll_eyes in the single-entry block are different names backed by
     * different R fields.
     */
    public static final int emo_rollingeyes_label = R.string.emo_rollingeyes_label;
    public static final int emo_rollingeyes_name = R.string.emo_rollingeyes_name;
    public static final int emo_sadwithtears_label = R.string.emo_sadwithtears_label;
    public static final int emo_sadwithtears_name = R.string.emo_sadwithtears_name;
    public static final int emo_scared_label = R.string.emo_scared_label;
    public static final int emo_scared_name = R.string.emo_scared_name;
    public static final int emo_shakehands_label = R.string.emo_shakehands_label;
    public static final int emo_shakehands_name = R.string.emo_shakehands_name;
    public static final int emo_smileofsatisfaction_label = R.string.emo_smileofsatisfaction_label;
    public static final int emo_smileofsatisfaction_name = R.string.emo_smileofsatisfaction_name;
    /**
     * The speechless pair is separate from the single emo_speechless constant in the last block.
     */
    public static final int emo_speechless_label = R.string.emo_speechless_label;
    public static final int emo_speechless_name = R.string.emo_speechless_name;
    /**
     * tearsofjoy here and emo_tears_of_joy below are different spellings with separate resources.
     */
    public static final int emo_tearsofjoy_label = R.string.emo_tearsofjoy_label;
    public static final int emo_tearsofjoy_name = R.string.emo_tearsofjoy_name;
    /**
     * thumbsup here and emo_thumbs_up below are different spellings with separate resources.
     */
    public static final int emo_thumbsup_label = R.string.emo_thumbsup_label;
    public static final int emo_thumbsup_name = R.string.emo_thumbsup_name;
    public static final int emo_wavehand_label = R.string.emo_wavehand_label;
    public static final int emo_wavehand_name = R.string.emo_wavehand_name;
    /**
     * These three names follow neither the abc_ nor the emo_ pattern and close the first part of
     * the class.
     */
    public static final int emoticon_lib_name = R.string.emoticon_lib_name;
    public static final int search_menu_title = R.string.search_menu_title;
    public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

    /**
     * Single emo_ entries with no label or name suffix start here. Their order is only roughly
     * alphabetical (emo_alarm follows emo_angry, and emo_cloud follows emo_surprise), so look
     * names up instead of relying on position when adding or checking one.
     */
    public static final int emo_angel = R.string.emo_angel;
    public static final int emo_angry = R.string.emo_angry;
    public static final int emo_alarm = R.string.emo_alarm;
    public static final int emo_beer = R.string.emo_beer;
    public static final int emo_blank = R.string.emo_blank;
    public static final int emo_blush = R.string.emo_blush;
    public static final int emo_broken_heart = R.string.emo_broken_heart;
    public static final int emo_burger = R.string.emo_burger;
    public static final int emo_callme = R.string.emo_callme;
    public static final int emo_celebration = R.string.emo_celebration;
    public static final int emo_champagne = R.string.emo_champagne;
    public static final int emo_cake = R.string.emo_cake;
    public static final int emo_closed_eyes = R.string.emo_closed_eyes;
    /**
     * Single entry, not tied to the emo_clinkingglasses_label and emo_clinkingglasses_name pair
     * above.
     */
    public static final int emo_clinking_glass = R.string.emo_clinking_glass;
    public static final int emo_coffee = R.string.emo_coffee;
    public static final int emo_comingfist = R.string.emo_comingfist;
    public static final int emo_cool = R.string.emo_cool;
    public static final int emo_crazy = R.string.emo_crazy;
    public static final int emo_crying = R.string.emo_crying;
    public static final int emo_dazed = R.string.emo_dazed;
    public static final int emo_dead = R.string.emo_dead;
    public static final int emo_disapproval = R.string.emo_disapproval;
    public static final int emo_drink = R.string.emo_drink;
    public static final int emo_duck = R.string.emo_duck;
    public static final int emo_egg = R.string.emo_egg;
    public static final int emo_fireworks = R.string.emo_fireworks;
    public static final int emo_fire = R.string.emo_fire;
    public static final int emo_heart = R.string.emo_heart;
    public static final int emo_home = R.string.emo_home;
    public static final int emo_idea = R.string.emo_idea;
    public static final int emo_jabber = R.string.emo_jabber;
    public static final int emo_kiss = R.string.emo_kiss;
    public static final int emo_koala = R.string.emo_koala;
    public static final int emo_love_at_first_sight = R.string.emo_love_at_first_sight;
    public static final int emo_loveyou = R.string.emo_loveyou;
    public static final int emo_lol = R.string.emo_lol;
    public static final int emo_mail = R.string.emo_mail;
    public static final int emo_money = R.string.emo_money;
    public static final int emo_moon = R.string.emo_moon;
    public static final int emo_nerd = R.string.emo_nerd;
    public static final int emo_office = R.string.emo_office;
    public static final int emo_panda = R.string.emo_panda;
    public static final int emo_parcel = R.string.emo_parcel;
    public static final int emo_pizza = R.string.emo_pizza;
    public static final int emo_point_left = R.string.emo_point_left;
    public static final int emo_point_up = R.string.emo_point_up;
    public static final int emo_point_right = R.string.emo_point_right;
    public static final int emo_point_down = R.string.emo_point_down;
    public static final int emo_pumpkin = R.string.emo_pumpkin;
    public static final int emo_present = R.string.emo_present;
    public static final int emo_party = R.string.emo_party;
    public static final int emo_raisehand = R.string.emo_raisehand;
    public static final int emo_rockon = R.string.emo_rockon;
    /**
     * Single entry, separate from the emo_rollingeyes_label and emo_rollingeyes_name pair above.
     */
    public static final int emo_roll_eyes = R.string.emo_roll_eyes;
    public static final int emo_rain = R.string.emo_rain;
    public static final int emo_sad = R.string.emo_sad;
    public static final int emo_screaming = R.string.emo_screaming;
    public static final int emo_secret = R.string.emo_secret;
    public static final int emo_sick = R.string.emo_sick;
    public static final int emo_sleep = R.string.emo_sleep;
    public static final int emo_smile = R.string.emo_smile;
    public static final int emo_smilewithcold = R.string.emo_smilewithcold;
    public static final int emo_snow = R.string.emo_snow;
    public static final int emo_spark = R.string.emo_spark;
    public static final int emo_sparky = R.string.emo_sparky;
    public static final int emo_spockon = R.string.emo_spockon;
    public static final int emo_star = R.string.emo_star;
    public static final int emo_sun = R.string.emo_sun;
    public static final int emo_surprise = R.string.emo_surprise;
    public static final int emo_cloud = R.string.emo_cloud;
    public static final int emo_facepalm = R.string.emo_facepalm;
    public static final int emo_lovegesture = R.string.emo_lovegesture;
    public static final int emo_kevin = R.string.emo_kevin;
    public static final int emo_picknose = R.string.emo_picknose;
    /**
     * Shares its stem with the emo_claphands_label and emo_claphands_name pair above but copies a
     * different R field.
     */
    public static final int emo_claphands = R.string.emo_claphands;
    /**
     * emo_thumbs_down and emo_thumbs_up use underscores, unlike the emo_thumbsup_label and
     * emo_thumbsup_name pair above.
     */
    public static final int emo_thumbs_down = R.string.emo_thumbs_down;
    public static final int emo_thumbs_up = R.string.emo_thumbs_up;
    public static final int emo_sushi = R.string.emo_sushi;
    public static final int emo_tongue_out = R.string.emo_tongue_out;
    public static final int emo_tears_of_joy = R.string.emo_tears_of_joy;
    public static final int emo_muscle = R.string.emo_muscle;
    public static final int emo_thinking = R.string.emo_thinking;
    public static final int emo_wink = R.string.emo_wink;

    /**
     * A second run of single emo_ entries, set apart by a blank line. emo_okay and emo_speechless
     * here share stems with label and name pairs above yet point at their own R.string fields.
     */
    public static final int emo_grin = R.string.emo_grin;
    public static final int emo_unimpressed = R.string.emo_unimpressed;
    public static final int emo_upset = R.string.emo_upset;
    public static final int emo_weary = R.string.emo_weary;
    public static final int emo_okay = R.string.emo_okay;
    public static final int emo_undecided = R.string.emo_undecided;
    public static final int emo_fist = R.string.emo_fist;
    public static final int emo_lightening = R.string.emo_lightening;
    public static final int emo_peace = R.string.emo_peace;
    public static final int emo_sleepy = R.string.emo_sleepy;
    public static final int emo_speechless = R.string.emo_speechless;
    public static final int emo_webex = R.string.emo_webex;
    public static final int emo_worried = R.string.emo_worried;

    /**
     * The last two single entries; emo_poo is separate from the emo_dancingpoo pair above.
     */
    public static final int emo_highfive = R.string.emo_highfive;
    public static final int emo_poo = R.string.emo_poo;
}
