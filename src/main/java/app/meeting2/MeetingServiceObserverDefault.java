/*
 * Subclass of MeetingServiceObserver that overrides nothing, keeping all inherited behavior.
 */
package app.meeting2;

import com.cisco.jabber.jcf.meetingservicemodule.MeetingServiceObserver;

public class MeetingServiceObserverDefault extends MeetingServiceObserver {
}
