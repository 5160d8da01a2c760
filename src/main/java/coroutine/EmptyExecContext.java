/*
 * The one empty context. CombinedContext and ContextMerger test for it with ==, so the constructor
 * is private and INSTANCE is the only instance.
 */
package coroutine;

public final class EmptyExecContext implements ExecContext {
   public static final EmptyExecContext INSTANCE = new EmptyExecContext();

   private EmptyExecContext() {
   }

   @Override
   public Object fold(Object initial, ContextMerger operation) {
      return initial;
   }

   @Override
   public ExecContext minusKey(Object key) {
      return this;
   }
}
