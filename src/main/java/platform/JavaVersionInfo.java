/*
 * The level is read once, when the class initialises.
 */
package platform;

/**
 * The runtime's Android API level, or null when not running on Android.
 */
public final class JavaVersionInfo {
   public static final Integer version = readSdkInt();

   private JavaVersionInfo() {
   }

   private static Integer readSdkInt() {
      try {
         // The class is looked up by name, so off Android the missing class or field ends in the
         // catch and version is null.
         return Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
      } catch (ReflectiveOperationException | LinkageError e) {
         return null;
      }
   }
}
