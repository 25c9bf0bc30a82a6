/*
 * Stand-in for the support library's TraceCompat, which is served only inside an AAR that Maven
 * cannot put on a class path. It keeps the two calls util/Tracer makes and hands them to
 * android.os.Trace.
 */
package android.support.v4.os;

import android.os.Trace;

public final class TraceCompat {
  private TraceCompat() {
  }

  public static void beginSection(String sectionName) {
    Trace.beginSection(sectionName);
  }

  public static void endSection() {
    Trace.endSection();
  }
}
