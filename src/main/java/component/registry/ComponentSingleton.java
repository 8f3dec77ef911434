/*
 * A single shared, stateless factory that builds a UserAgentPublisher from the container's set of
 * LibraryVersion and ExtraUserAgents.instance().
 */
package component.registry;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class ComponentSingleton implements ComponentFactory {

  private static final ComponentSingleton INSTANCE = new ComponentSingleton();

  private ComponentSingleton() {
  }

  public static ComponentFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public Object create(ComponentContainer container) {
    // The set is read from the container each time create runs.
    return new UserAgentPublisher(container.setOf(LibraryVersion.class), ExtraUserAgents.instance());
  }
}
