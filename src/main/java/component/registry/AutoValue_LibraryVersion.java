/*
 * Holds an immutable library name and version pair, both required to be non-null. Equality and
 * hashing cover both fields, so equal pairs collapse to one entry in a set.
 */
package component.registry;

import javax.annotation.Nonnull;

final class AutoValue_LibraryVersion extends LibraryVersion {

  private final String libraryName;
  private final String version;

  AutoValue_LibraryVersion(
      String libraryName,
      String version) {
    // Nulls are rejected here so equals, hashCode and toString can dereference both fields without
    // checks.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Nonnull
  @Override
  public String getLibraryName() {
    return libraryName;
  }

  @Nonnull
  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any LibraryVersion can compare equal, not only this class, because the comparison goes
    // through the getters.
    if (o instanceof LibraryVersion) {
      LibraryVersion that = (LibraryVersion) o;
      return this.libraryName.equals(that.getLibraryName())
           && this.version.equals(that.getVersion());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and then XORing in that field's hash, so
    // field order affects the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= libraryName.hashCode();
    h$ *= 1000003;
    h$ ^= version.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "LibraryVersion{"
        + "libraryName=" + libraryName + ", "
        + "version=" + version
        + "}";
  }

}
