/*
 * Wraps a non-null Class; the constructor fails fast with a NullPointerException naming javaClass.
 */
package runtime;

import reflect.TypeRef;

/**
 * A TypeRef over a Java class.
 */
public final class ClassRef implements TypeRef {
   private final Class<?> javaClass;

   public ClassRef(Class<?> javaClass) {
      Checks.checkParameter(javaClass, "javaClass");
      this.javaClass = javaClass;
   }

   public Class<?> getJavaClass() {
      return this.javaClass;
   }
}
