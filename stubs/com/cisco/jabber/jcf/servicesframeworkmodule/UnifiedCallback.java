// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.servicesframeworkmodule;

/**
 * Base of callbacks the client implements for the framework. It holds a handle (0 once deleted) and
 * whether this object owns it.
 */
public class UnifiedCallback {
    private long handle;
    private boolean ownsHandle;

    public UnifiedCallback(long handle, boolean ownsHandle) {
        this.handle = handle;
        this.ownsHandle = ownsHandle;
    }

    /**
     * Drops the handle; safe to call more than once.
     */
    public synchronized void delete() {
        // Frees nothing; a SWIG proxy's delete frees the native object it owns before zeroing the
        // pointer.
        handle = 0;
        ownsHandle = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() {
        delete();
    }

    public String getInterfaceName() {
        return "UnifiedCallback";
    }

    protected void swigDirectorDisconnect() {
        delete();
    }

    public synchronized void swigReleaseOwnership() {
        ownsHandle = false;
    }

    public synchronized void swigTakeOwnership() {
        ownsHandle = true;
    }
}
