/*
 * Placeholder player that the factories return when the view or the source is missing. It uses the
 * protected no-argument base constructor, so it has no views, controller or source. Its lifecycle
 * calls only log a warning, so it never registers as a listener. Every layout id is 0.
 */
package com.cisco.jabber.vvm.forward;

import com.cisco.jabber.utils.Logger;

/**
 * Nothing to do
 */
public class NoOpVoicemailPlayer extends VoicemailPlayerBase {

    @Override
    public void onStop() {
        Logger.warn(Logger.LoggerModule.VVM, this, "dispatchOnStop", "Illegal argument, nothing to do");
    }

    @Override
    public void onStart() {
        Logger.warn(Logger.LoggerModule.VVM, this, "dispatchOnStop", "Illegal argument, nothing to do");
    }

    @Override
    public void refresh() {
        Logger.warn(Logger.LoggerModule.VVM, this, "dispatchOnStop", "Illegal argument, nothing to do");
    }

    @Override
    protected void onActionClick() {
    }

    @Override
    protected int getActionId() {
        return 0;
    }

    @Override
    protected int getFlipperId() {
        return 0;
    }

    @Override
    protected int getDurationId() {
        return 0;
    }

    @Override
    protected int getPositionId() {
        return 0;
    }

    @Override
    protected int getSeekBarId() {
        return 0;
    }

}
