/*
 * Starts through the video player application base class, then clears MassiveUtil's debug flag
 * afterwards.
 */
package com.draratro.smc;

import com.pelberix.android.util.MassiveUtil;
import com.pelberix.keyos.player.VideoPlayerApplication;

public class MainApplication extends VideoPlayerApplication {
  @Override
  public void onCreate() {
    super.onCreate();

    //Turn off debugging
    MassiveUtil.DEBUG = false;
  }
}
