/*
 * Translates raw telemetry event names into the grouped names that events are reported under, so
 * several related actions share one reported name. For example, "im_push", "voice_push" and
 * "teams_push_notification" all become "j4a_push", while a name with no case, such as "foo", is
 * returned unchanged.
 */
package telemetry;

public class EventNameMapper {
    public static String mapEventName(String eventName) {
        // Switching on a String throws NullPointerException when eventName is null, so callers
        // must always pass a name.
        switch (eventName) {
            case "call_forward_enable":
            case "call_forward_disable":
            case "call_forward_add":  return "j4a_callforward";
            case "view_profile":
            case "edit_self_profile":   return "peopleinsights";
            case "hunt_group_log_in":
            case "hunt_group_log_out":  return "hunt_group";
            case "send_animated_emoticon" : return "j4a_send_animated_emoji";
            case "voice_push":
            case "teams_push_notification":
            case "im_push": return "j4a_push";
            case "custom_tab_add":
            case "custom_tab_hit": return "j4a_customtab";
            case "calendar_disable":
            case "calendar_enable":
            case "calendar_detail_hit":
            case "calendar_meeting_join": return "j4a_calendar";
            case "ring_tone_set":
            case "alert_tone_set": return "j4a_tone";
            case "call_pickup_pickup":
            case "call_pickup_group_pickup":
            case "call_pickup_other_pickup": return "call_pickup";
            case "vm_forward": return "j4a_vmforward";
            case "alert_token_is_about_to_renew_accept":
            case "alert_token_is_about_to_renew_reject": return "j4a_renewal_token";
            case "view_avatar": return "j4a_viewavatar";
            case "move_contact": return "j4a_movecontact";
            case "config_change": return "j4a_config_change";
            case "position_unread_space": return "position_unread_space";
            // Unknown names pass through as they are rather than being dropped.
            default : return eventName;
        }
    }
}
