/*
 * Immutable holder for one boolean, fixed at construction and read through getEnabled.
 */
package com.cisco.jabber.service.ecm;

public final class EcmFlag {

  private final boolean enabled;

  public EcmFlag(final boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean getEnabled() {
    return enabled;
  }
}
