/*
 * Static logging facade that formats printf-style messages and forwards each call to one
 * replaceable WSLogger. Until setLogger is called, the EmptyLogger default drops every message and
 * returns null from getLastLogs. Each level has one overload keyed by a caller object and one
 * keyed by a string tag, and the installed logger decides how either becomes output.
 */
package com.weldenia.eventguest.utils;

import java.util.List;

public class WSLog {
    public static final int MAX_LOGS = 500;

    /**
     * Shared by all threads through the static calls; setLogger swaps it for every later call.
     */
    private static WSLogger sLogger = new EmptyLogger();
    public static void setLogger(WSLogger l) {
        sLogger = l;
    }

    public static void v(Object caller, String msg, Object... args) {
        sLogger.v(caller, format(msg, args));
    }

    public static void v(String tag, String msg, Object... args) {
        sLogger.v(tag, format(msg, args));
    }

    public static void d(Object caller, String msg, Object... args) {
        sLogger.d(caller, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        sLogger.d(tag, format(msg, args));
    }

    public static void i(Object caller, String msg, Object... args) {
        sLogger.i(caller, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        sLogger.i(tag, format(msg, args));
    }

    public static void w(Object caller, String msg, Object... args) {
        sLogger.w(caller, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        sLogger.w(tag, format(msg, args));
    }

    public static void e(Object caller, String msg, Object... args) {
        sLogger.e(caller, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        sLogger.e(tag, format(msg, args));
    }

    /**
     * Logs the throwable's own message, which may be null, and does no formatting.
     */
    public static void e(Object caller, Throwable e) {
        sLogger.e(caller, e, e.getMessage());
    }

    public static void e(Object caller, Throwable e, String msg, Object... args) {
        sLogger.e(caller, e, format(msg, args));
    }

    public static void e(String tag, Throwable e, String msg, Object... args) {
        sLogger.e(tag, e, format(msg, args));
    }

    public static void report(Exception e) {
        sLogger.report(e);
    }

    public static List<String> getLastLogs(int count) {
        return sLogger.getLastLogs(count);
    }

    /**
     * With no arguments the message passes through unparsed, so a literal % is logged as written.
     * With arguments, String.format applies, and a mismatched pattern throws
     * IllegalFormatException.
     */
    private static String format(String msg, Object... args) {
        return args.length == 0 ? msg : String.format(msg, args);
    }

    /**
     * Backend that receives already-formatted messages and decides where logs go and what
     * getLastLogs returns.
     */
    public interface WSLogger {
        void v(Object caller, String msg);

        void v(String tag, String msg);

        void d(Object caller, String msg);

        void d(String tag, String msg);

        void i(Object caller, String msg);

        void i(String tag, String msg);

        void w(Object caller, String msg);

        void w(String tag, String msg);

        void e(Object caller, String msg);

        void e(String tag, String msg);

        void e(Object caller, Throwable e, String msg);

        void e(String tag, Throwable e, String msg);

        void report(Exception e);

        List<String> getLastLogs(int max);
    }
}
