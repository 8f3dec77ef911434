package com.cisco.jabber.im.htmlchat;

import com.cisco.jabber.jcf.commonheadmodule.MessageViewer;

public final class ChatMessageViewer extends MessageViewer {

    /**
     * Both arguments are passed unchanged to MessageViewer.
     */
    public ChatMessageViewer(long nativeContext, boolean owned) {
        super(nativeContext, owned);
    }

    // Intentionally empty so the base class finalizer does not run.
    @Override
    protected void finalize() {

    }
}
