/*
 * Static debug logging, gated by a settable level and written through a Printer that by default
 * forwards to Android's Log.d.
 */
package com.bytedance.news.preload.cache.util;

import android.util.Log;

public class Logger {

    private static int level = Log.INFO;

    private static Printer printer = AndroidPrinter.getInstance();


    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static int getLevel() {
        return level;
    }

    private static class AndroidPrinter extends Printer {

        /**
         * The JVM creates INSTANCE once, when getInstance first touches Holder.
         */
        private static class Holder {
            private static final AndroidPrinter INSTANCE = new AndroidPrinter();
        }

        static AndroidPrinter getInstance() {
            return Holder.INSTANCE;
        }

        @Override
        public void log(String tag, String msg) {
            Log.d(tag, msg);
        }

    }

    public static abstract class Printer {

        /**
         * A priority passes only when the configured level is strictly below it: with the default
         * INFO (4), log's DEBUG (3) check fails, so nothing prints until setLevel lowers the level
         * to VERBOSE (2) or below.
         */
        public boolean isLoggable(int level) {
            return Logger.getLevel() < level;
        }

        public void log(String tag, String msg) { }
    }

    public static void log(String tag, String msg) {
        // Null messages are dropped before the level check.
        if (msg == null) {
            return;
        }
        if (printer.isLoggable(Log.DEBUG)) {
            printer.log(tag, msg);
        }

    }
}
