/*
 * Caches the first result of a wrapped provider, so every later get returns that same instance.
 * Once the value is set, reads take no lock.
 */
package app.di.scoped;

import javax.inject.Provider;

/**
 * Double check locking implementation of scope.
 */
public final class DoubleCheckProvider<T> implements Provider<T> {
  private static final Object UNSET = new Object();

  private volatile Provider<T> provider;
  private volatile Object value = UNSET;

  private DoubleCheckProvider(Provider<T> provider) {
    this.provider = provider;
  }

  @SuppressWarnings("unchecked")
  public static <P extends Provider<T>, T> Provider<T> of(P provider) {
    Preconditions.checkNotNull(provider);
    // A provider that is already wrapped is returned as is, so caching is never layered twice.
    return (provider instanceof DoubleCheckProvider) ? provider : new DoubleCheckProvider<>(provider);
  }

  @Override
  public T get() {
    // A single volatile read serves the fast path after initialization.
    Object tempValue = value;
    // Not-yet-initialized check is atomic.
    if (tempValue == UNSET) {
      synchronized (this) {
        tempValue = value;
        if (tempValue == UNSET) {
          // provider.get may call back into this get on the same thread, which the reentrant lock
          // allows. resolve then checks that both results agree: if the inner call stored A and
          // the outer returns B, and B is not A, it throws.
          Object result = provider.get();
          value = resolve(value, result);
          tempValue = value;
          // Dropping the provider releases it once the value is cached.
          provider = null;
        }
      }
    }
    @SuppressWarnings("unchecked")
    final T resolvedValue = (T) tempValue;
    return resolvedValue;
  }

  public static Object resolve(Object oldValue, Object newValue) {
    final boolean isInitialized = oldValue != UNSET;
    if (isInitialized && oldValue != newValue) {
      throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + oldValue + " & " + newValue + ". This is likely due to a circular dependency.");
    }
    return newValue;
  }
}
