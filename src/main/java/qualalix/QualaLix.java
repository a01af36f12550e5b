/*
 * Process-wide static holder for a main activity and context; setters overwrite without checks,
 * and fields stay null until set.
 */
package qualalix;

import android.app.Activity;
import android.content.Context;

public class QualaLix {
  public static Activity mainActivity;
  public static Context mainContext;

  public static void setMainActivity(Activity value) {
    mainActivity = value;
  }

  public static void setMainContext(Context value) {
    mainContext = value;
  }
}
