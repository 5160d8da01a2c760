/*
 * Holds the null checks used by constructors such as ContextElement's and ClassRef's.
 */
package runtime;

public final class Checks {
   private Checks() {
   }

   /**
    * Throws a NullPointerException naming the parameter when value is null.
    */
   public static void checkParameter(Object value, String name) {
      if (value == null) {
         throw new NullPointerException("Parameter specified as non-null is null: " + name);
      }
   }

   public static boolean areEqual(Object a, Object b) {
      // Null equals only null, so a null a never reaches a.equals; otherwise a's equals decides.
      return a == null ? b == null : a.equals(b);
   }
}
