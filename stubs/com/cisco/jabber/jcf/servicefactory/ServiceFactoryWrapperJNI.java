// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.servicefactory;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Entry points that hand out handles for objects the factory makes.
 */
public class ServiceFactoryWrapperJNI {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private ServiceFactoryWrapperJNI() {
    }

    /**
     * A new message viewer's handle, for MessageViewer's (handle, owned) constructor; 0 without a
     * factory.
     */
    public static long CommonHeadFactory_createMessageViewer(long factoryHandle, CommonHeadFactory factory) {
        if (factoryHandle == 0 || factory == null) {
            return 0;
        }
        return newHandle();
    }

    static long newHandle() {
        return nextHandle.getAndIncrement();
    }
}
