/*
 * A single call that yields the whole user agent string.
 */
package component.registry;

/**
 * Gives the user agent string built from the registered library versions.
 */
public interface UserAgentProvider {
    String buildUserAgent();
}
