/*
 * Holds one process-wide set of library versions behind a lazily created instance.
 */
package component.registry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Library versions registered at run time, outside the component container; read each time a
 * user agent is built.
 */
public final class ExtraUserAgents {
    private static volatile ExtraUserAgents instance;

    private final Set<LibraryVersion> versions = new HashSet<>();

    ExtraUserAgents() {
    }

    public static ExtraUserAgents instance() {
        // Double-checked locking: the volatile field is read once outside the lock and again
        // inside it, so only one instance is ever created.
        ExtraUserAgents local = instance;
        if (local == null) {
            synchronized (ExtraUserAgents.class) {
                local = instance;
                if (local == null) {
                    instance = local = new ExtraUserAgents();
                }
            }
        }
        return local;
    }

    public Set<LibraryVersion> getVersions() {
        synchronized (versions) {
            // Returns a read-only copy taken under the set's lock, so later changes to the set do
            // not appear in it.
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
