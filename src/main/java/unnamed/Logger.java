/*
 * Prints console log lines filtered by a per-logger bit mask of levels. getLogger keeps one
 * instance per Class in a static table. Each public method maps to one of three private writers.
 * Every writer first applies a global override, if one was set, and then prints only when its
 * level bit is in the mask.
 */
package unnamed;

import java.util.Hashtable;

public final class Logger {

    private static Hashtable loggers = new Hashtable();
    /**
     * Defaults to 15 (ERROR, DEBUG, WARN and INFO); FLOW, used by logEntry and logExit, is off
     * unless enabled.
     */
    private int level = ERROR | DEBUG | WARN | INFO;
    private Class owner;
    private static volatile boolean levelOverridden = false;
    private static volatile int overrideLevel = 0;

    /**
     * Once called, the flag stays set, and every later log call on every logger copies
     * overrideLevel into its own level.
     */
    public static void setGlobalLevelOverride(int l) {
        overrideLevel = l;
        levelOverridden = true;
    }

    public static final int ERROR = 0x1 << 0;
    public static final int DEBUG = 0x1 << 1;
    public static final int WARN = 0x1 << 2;
    public static final int INFO = 0x1 << 3;
    public static final int FLOW = 0x1 << 4;

    /**
     * Only single-bit levels have names; a combined mask such as 5 falls to UNKNOWN.
     */
    private static final String levelName(int l) {
        switch (l) {
            case ERROR:
                return "ERROR";
            case WARN:
                return "WARN";
            case DEBUG:
                return "DEBUG";
            case FLOW:
                return "FLOW";
            case INFO:
                return "INFO";
            default:
                return "UNKNOWN";
        }
    }

    public final synchronized void logEntry(String msg) {
        log("entry: " + msg, FLOW);
    }

    public final synchronized void logExit(String msg) {
        log("exit: " + msg, FLOW);
    }

    public final synchronized void logInfo(String msg) {
        log(msg, INFO);
    }

    public final synchronized void logDebug(String msg) {
        log(msg, DEBUG);
    }

    public final synchronized void logWarn(String msg) {
        log(msg, WARN);
    }

    public final synchronized void logError(String msg) {
        log(msg, ERROR);
    }

    public final synchronized void logException(String msg, Throwable t) {
        logWithCause(msg, ERROR, t);
    }

    public final synchronized void logException(Throwable t) {
        logThrowable(ERROR, t);
    }

    private final synchronized void log(String msg, int logLevel) {
        if (levelOverridden) {
            // Because this runs on each call, a setLevel after an override lasts only until that
            // logger's next log call.
            level = overrideLevel;
        }

        if ((this.level & logLevel) != 0) {
            // Only this writer prefixes a timestamp; the exception writers below omit it.
            System.out.println(System.currentTimeMillis() + " " + levelName(logLevel) + '/' + owner.getName() + "/" + Thread.currentThread().getName() + ": ");
            System.out.println("\t" + msg);
        }
    }

    private final synchronized void logWithCause(String msg, int logLevel, Throwable t) {
        if (levelOverridden) {
            level = overrideLevel;
        }

        if ((this.level & logLevel) != 0) {
            System.out.println(levelName(logLevel) + '/' + owner.getName() + "/" + Thread.currentThread().getName() + ": ");
            System.out.println("\t" + msg + ", " + t.getMessage());
            t.printStackTrace();
        }
    }

    private final synchronized void logThrowable(int logLevel, Throwable t) {
        if (levelOverridden) {
            level = overrideLevel;
        }

        if ((this.level & logLevel) != 0) {
            System.out.println(levelName(logLevel) + '/' + owner.getName() + "/" + Thread.currentThread().getName() + ": ");
            System.out.println("\t" + t.getMessage());
            t.printStackTrace();
        }
    }

    public final synchronized void setLevel(int l) {
        this.level = l;
    }

    public static Logger getLogger(Class c) {
        Logger l = null;
        // The cache is keyed by Class, so repeated calls for one class share a logger and its
        // level.
        if (loggers.containsKey(c)) {
            l = (Logger) loggers.get(c);
        } else {
            l = new Logger(c);
            loggers.put(c, l);
        }
        return l;
    }

    private Logger(Class c) {
        this.owner = c;
    }
}
