/*
 * Hands out loggers backed by the java.util.logging logger named after the class.
 */
package monterey.logging;

public class LoggerFactory {

    public Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }
}
