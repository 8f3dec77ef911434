/*
 * Wraps a java.util.logging logger looked up by name; equal names share one logger.
 */
package app.logging;

import java.util.logging.Logger;

/**
 * A named logger of the app-protection layer.
 */
public class MsmamLog {
    private final Logger logger;

    public MsmamLog(String name) {
        this.logger = Logger.getLogger(name);
    }
}
