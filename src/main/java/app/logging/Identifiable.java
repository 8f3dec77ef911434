/*
 * Contract for objects that expose a string identifier through getId.
 */
package app.logging;

public interface Identifiable {
    String getId();
}
