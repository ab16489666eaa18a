package com.weldenia.eventguest.utils;

import java.util.List;

/**
 * Default logger for WSLog: every call is discarded, so logging works before setLogger is called.
 */
public class EmptyLogger implements WSLog.WSLogger {
    @Override
    public void v(Object caller, String msg) {
        // Do nothing
    }

    @Override
    public void v(String tag, String msg) {
        // Do nothing
    }

    @Override
    public void d(Object caller, String msg) {
        // Do nothing
    }

    @Override
    public void d(String tag, String msg) {
        // Do nothing
    }

    @Override
    public void i(Object caller, String msg) {
        // Do nothing
    }

    @Override
    public void i(String tag, String msg) {
        // Do nothing
    }

    @Override
    public void w(Object caller, String msg) {
        // Do nothing
    }

    @Override
    public void w(String tag, String msg) {
        // Do nothing
    }

    @Override
    public void e(Object caller, String msg) {
        // Do nothing
    }

    @Override
    public void e(String tag, String msg) {
        // Do nothing
    }

    @Override
    public void e(Object caller, Throwable e, String msg) {
        // Do nothing
    }

    @Override
    public void e(String tag, Throwable e, String msg) {
        // Do nothing
    }

    @Override
    public void report(Exception e) {
        // Do nothing
    }

    @Override
    public List<String> getLastLogs(int count) {
        // Returns null, not an empty list, so callers of WSLog.getLastLogs must handle null while
        // this logger is installed.
        return null;
    }
}
