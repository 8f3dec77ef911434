package app.meeting;

/**
 * The contact a meeting is started with.
 */
public interface ContactItem {
}
