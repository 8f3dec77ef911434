// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.servicesframeworkmodule;

/**
 * Base of the framework's data objects.
 */
public class UnifiedBusinessObject {
    public UnifiedBusinessObject() {
    }
}
