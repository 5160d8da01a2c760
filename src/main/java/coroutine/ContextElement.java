/*
 * A single element is its own one-element context: fold applies operation once, and minusKey gives
 * the empty context when its key matches.
 */
package coroutine;

import runtime.Checks;

/**
 * One element of a context, which is also the context that holds only it.
 */
public class ContextElement implements ExecContext {
   public final Object key;

   public ContextElement(Object key) {
      // A non-null key lets minusKey call equals on it without a null check.
      Checks.checkParameter(key, "key");
      this.key = key;
   }

   @Override
   public Object fold(Object initial, ContextMerger operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public ExecContext minusKey(Object key) {
      return this.key.equals(key) ? EmptyExecContext.INSTANCE : this;
   }
}
