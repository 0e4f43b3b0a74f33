/*
 * Stand-in for the logging helper of the maker's own core library, which no registry serves:
 * only the member that this project calls.
 */
package nl.technolution.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private Log() {
    }

    /**
     * @return the logger of the class that calls this method
     */
    public static Logger getLogger() {
        return LoggerFactory.getLogger(WALKER.getCallerClass());
    }
}
