/*
 * Each level method maps to a java.util.logging level and goes through log, which checks that
 * level before formatting, so a disabled call never runs String.format.
 */
package monterey.logging;

import java.util.logging.Level;

/**
 * Printf-style logging over java.util.logging; trace is FINER and debug is FINE.
 */
public class Logger {

    private final java.util.logging.Logger delegate;

    /**
     * Package-private, so instances come from LoggerFactory.
     */
    Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * Lets callers skip building costly arguments when trace output is off.
     */
    public boolean isTraceEnabled() {
        return delegate.isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public void trace(String format, Object... args) {
        log(Level.FINER, null, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public void warn(Throwable t, String format, Object... args) {
        log(Level.WARNING, t, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, null, format, args);
    }

    public void error(Throwable t, String format, Object... args) {
        log(Level.SEVERE, t, format, args);
    }

    private void log(Level level, Throwable t, String format, Object... args) {
        if (delegate.isLoggable(level)) {
            // With no arguments the format is logged as given, so a literal % needs no escaping;
            // the delegate's name is passed as the source class, the method is null, and the
            // throwable may be null.
            delegate.logp(level, delegate.getName(), null, args.length == 0 ? format : String.format(format, args), t);
        }
    }
}
