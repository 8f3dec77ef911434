package app.state.model;

/**
 * Posted when the app's runtime permissions may have changed, so screens check them again.
 */
public class PermissionUpdateEvent {
}
