/*
 * A name and version pair; create builds the AutoValue implementation, which compares by value, so
 * equal pairs collapse into one entry in a HashSet.
 */
package component.registry;

import javax.annotation.Nonnull;

/**
 * The name and version of one library, joined into the user agent.
 */
public abstract class LibraryVersion {
    public static LibraryVersion create(String name, String version) {
        return new AutoValue_LibraryVersion(name, version);
    }

    @Nonnull
    public abstract String getLibraryName();

    @Nonnull
    public abstract String getVersion();
}
