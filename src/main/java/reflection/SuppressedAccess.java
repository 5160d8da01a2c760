/*
 * The lookup runs once, at class initialisation. Callers must check addSuppressedMethod for null
 * and invoke it reflectively with the target and the suppressed throwable.
 */
package reflection;

import java.lang.reflect.Method;

/**
 * Throwable.addSuppressed looked up by reflection, for runtimes that may lack it. Null when absent.
 */
public final class SuppressedAccess {
   public static final Method addSuppressedMethod = find();

   private SuppressedAccess() {
   }

   private static Method find() {
      try {
         return Throwable.class.getMethod("addSuppressed", Throwable.class);
      } catch (NoSuchMethodException e) {
         return null;
      }
   }
}
