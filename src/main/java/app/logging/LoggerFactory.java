package app.logging;

public final class LoggerFactory {

    /**
     * Creates a logger named after the given class, prefixed with "MSMAM - ".
     *
     * @param clazz Class owning this logger.
     * @return the new logger
     */
    public static MsmamLog forClass(final Class<?> clazz) {
        final String prefix = "MSMAM - ";
        // Returns a new logger on each call, named from the class's fully qualified name.
        return new MsmamLog(prefix + clazz.getName());
    }
}
