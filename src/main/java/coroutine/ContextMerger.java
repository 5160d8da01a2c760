/*
 * Folding one context into another with this operation gives their union, with the folded
 * context's elements replacing those of equal key.
 */
package coroutine;

/**
 * The fold operation that adds one element to the accumulated context, in place of any element of
 * the same key.
 */
public final class ContextMerger {
   public final int kind;

   public ContextMerger(int kind) {
      this.kind = kind;
   }

   public ExecContext invoke(Object accumulated, ContextElement element) {
      // accumulated must be an ExecContext. Example: accumulated (A:a, B:b) with a new B2 of key b
      // gives (A, B2), so a replaced element moves to the end.
      ExecContext rest = ((ExecContext)accumulated).minusKey(element.key);
      return rest == EmptyExecContext.INSTANCE ? element : new CombinedContext(rest, element);
   }
}
