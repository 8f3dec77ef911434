package app.state.model;

/**
 * Posted when some app state changes that running services re-evaluate (for example a permission
 * granted during a call).
 */
public final class StateEvent {
}
