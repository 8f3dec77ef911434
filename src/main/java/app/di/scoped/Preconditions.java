/*
 * A static-only helper whose check hands back its argument, so a call can wrap an assignment.
 */
package app.di.scoped;

/**
 * Argument checks for the scoped providers.
 */
final class Preconditions {
  private Preconditions() {
  }

  /**
   * Returns the reference, or throws NullPointerException when it is null.
   */
  static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
