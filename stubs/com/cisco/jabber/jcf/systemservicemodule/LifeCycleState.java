// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.systemservicemodule;

/**
 * States of the sign-in life cycle.
 */
public enum LifeCycleState {
    SIGNEDOUT, DISCOVERING, SIGNINGIN, SIGNEDIN, SIGNINGOUT, RESETTING;
}
