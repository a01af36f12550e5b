package com.pelberix.android.util;

import android.util.Log;

/**
 * Debug tracing shared by the app's modules; MainApplication turns it off once started.
 */
public class MassiveUtil {
  /**
   * Not final, so it can be switched off at run time; trace logs only while it is true.
   */
  public static boolean DEBUG = true;

  public static void trace(String value) {
    if (DEBUG) {
      Log.d("Massive", value);
    }
  }
}
