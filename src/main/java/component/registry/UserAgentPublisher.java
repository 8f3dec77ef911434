/*
 * Builds a user-agent string of name/version tokens separated by spaces. The part from the
 * container's LibraryVersion set is fixed once at construction. Each buildUserAgent call appends
 * the current extra versions from ExtraUserAgents.
 */
package component.registry;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class UserAgentPublisher implements UserAgentProvider {

  private final ExtraUserAgents provider;

  private final String userAgent;

  UserAgentPublisher(Set<LibraryVersion> libraryVersions, ExtraUserAgents provider) {
    this.userAgent = joinVersions(libraryVersions);
    this.provider = provider;
  }

  public static Component<UserAgentProvider> component() {
    return Component.builder(UserAgentProvider.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(ComponentSingleton.getInstance())
        .build();
  }

  private static String joinVersions(Set<LibraryVersion> versions) {
    StringBuilder sb = new StringBuilder();

    // Example: entries a/1 and b/2 give "a/1 b/2", and an empty set gives "". Token order follows
    // the set's iteration order.
    for (Iterator<LibraryVersion> it = versions.iterator(); it.hasNext(); ) {
      LibraryVersion libraryVersion = it.next();
      sb.append(libraryVersion.getLibraryName())
          .append('/')
          .append(libraryVersion.getVersion());
      if (it.hasNext()) {
        sb.append(' ');
      }
    }
    return sb.toString();
  }

  @Override
  public String buildUserAgent() {
    // Returning early when there are no extras avoids a trailing space.
    if (provider.getVersions().isEmpty()) {
      return userAgent;
    }
    return userAgent + ' ' + joinVersions(provider.getVersions());
  }
}
