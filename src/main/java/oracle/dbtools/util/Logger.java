package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Logs through java.util.logging, under the name of the class that logs.
 */
public class Logger {

    public static void severe(Class<?> clazz, Throwable t) {
        java.util.logging.Logger.getLogger(clazz.getName()).log(Level.SEVERE, t.getLocalizedMessage(), t);
    }

    public static void info(Class<?> clazz, String message) {
        java.util.logging.Logger.getLogger(clazz.getName()).info(message);
    }
}
