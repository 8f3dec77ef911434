package events;

/**
 * Posted on the default bus when the file messages of a conversation change, so screens that
 * count or list the files refresh.
 */
public class FilesChangedEvent {
}
