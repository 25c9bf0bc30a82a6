/*
 * Marks trace sections through TraceCompat, only while the static enabled flag is true; it starts
 * false, so begin and end do nothing by default.
 */
package com.bytedance.news.preload.cache.util;

import android.support.v4.os.TraceCompat;

/**
 * 代码内打点类
 */
public class Tracer {

    private static boolean enabled = false;

    /**
     * Each begin must be matched by an end on the same thread, since TraceCompat closes the most
     * recently opened section.
     */
    public static void begin(String label) {
        if (enabled) {
            TraceCompat.beginSection(label);
        }
    }

    /**
     * Marks the end of a previously started section of code.
     */
    public static void end() {
        if (enabled) {
            TraceCompat.endSection();
        }
    }

}
