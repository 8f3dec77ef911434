/*
 * Produces a LibraryVersion whose version is computed at creation from the container's Context,
 * through a VersionProvider, and paired with a fixed name.
 */
package component.registry;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class ContextComponentFactory implements ComponentFactory {

  private final String name;
  /**
   * The field is raw-typed, but the only constructor accepts a Context provider.
   */
  private final LibraryVersionRegistrar.VersionProvider factory;

  private ContextComponentFactory(String name,
      LibraryVersionRegistrar.VersionProvider<Context> factory) {
    this.name = name;
    this.factory = factory;
  }

  public static ComponentFactory of(String name, LibraryVersionRegistrar.VersionProvider<Context> factory) {
    return new ContextComponentFactory(name, factory);
  }

  @Override
  public Object create(ComponentContainer container) {
    // container.get(Context.class) relies on Context being a declared dependency.
    // LibraryVersionRegistrar.createWithContext declares it as required.
    return LibraryVersion.create(name, factory.resolveVersion(container.get(Context.class)));
  }
}
