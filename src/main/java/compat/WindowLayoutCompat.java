/*
 * Forwards fits unchanged to Window.setDecorFitsSystemWindows; callers must check the API level
 * before calling it.
 */
package compat;

import android.view.Window;

/**
 * Calls that exist from API 30 on, kept apart from the code that also runs below it.
 */
public final class WindowLayoutCompat {
   private WindowLayoutCompat() {
   }

   public static void setFitsSystemWindows(Window window, boolean fits) {
      window.setDecorFitsSystemWindows(fits);
   }
}
