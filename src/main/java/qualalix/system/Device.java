package qualalix.system;

import fr.qualalix.QualaLixExtension.R;

import qualalix.QualaLix;

/**
 * Facts about the device, read from the context the plugins hand to QualaLix.
 */
public class Device {
  /**
   * The QualaLix extension's bool isTablet: false by default, true on screens of 600dp and wider.
   */
  public static boolean isTablet() {
    // QualaLix.mainContext must be set first; the resource system picks the value by screen width.
    return QualaLix.mainContext.getResources().getBoolean(R.bool.isTablet);
  }
}
