/*
 * Builds components that each add one LibraryVersion to the container's LibraryVersion set. The
 * version is either fixed now or resolved later from a Context.
 */
package component.registry;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionRegistrar {

    public static Component<?> create(String name, String version) {
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static Component<?> createWithContext(String name, VersionProvider<Context> provider) {
        // Context is declared required so that the container can supply it when
        // ContextComponentFactory creates the entry.
        return Component.intoSetBuilder(LibraryVersion.class)
                .add(Dependency.required(Context.class))
                .factory(ContextComponentFactory.of(name, provider))
                .build();
    }

    public interface VersionProvider<T> {
        String resolveVersion(T input);
    }
}
