// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.servicefactory;

/**
 * Makes the shared front-end pieces (the message viewer). Its handle is what
 * ServiceFactoryWrapperJNI.CommonHeadFactory_createMessageViewer takes.
 */
public class CommonHeadFactory {
    private final long handle;

    public CommonHeadFactory() {
        handle = ServiceFactoryWrapperJNI.newHandle();
    }

    public static long getCPtr(CommonHeadFactory factory) {
        return factory == null ? 0 : factory.handle;
    }
}
