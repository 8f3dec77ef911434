package app.gms;

import androidx.annotation.NonNull;

import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.qual.EnsuresNonNull;

/**
 * Static argument checks.
 */
public final class Preconditions {


  /**
   * Ensures that an argument passed to the calling method is not null.
   *
   * @param expression the object to check
   * @param errorMessage the exception message to use if the check fails
   * @throws IllegalArgumentException if {@code expression} is null
   */
  @EnsuresNonNull("#1")
  public static void checkArgument(@Nullable Object expression, @NonNull Object errorMessage) {
    // Only null is rejected, and no boolean is tested. errorMessage is converted with
    // String.valueOf only when the check fails.
    if (expression == null) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }
}
