/*
 * One link of a left-nested chain of context elements, with the newest on the right. fold walks
 * left before element, and minusKey rebuilds only the links above the removed element.
 */
package coroutine;

/**
 * A context of two or more elements: the elements of left, then element, whose key left lacks.
 */
public final class CombinedContext implements ExecContext {
   public final ExecContext left;
   public final ContextElement element;

   public CombinedContext(ExecContext left, ContextElement element) {
      this.left = left;
      this.element = element;
   }

   @Override
   public Object fold(Object initial, ContextMerger operation) {
      return operation.invoke(this.left.fold(initial, operation), this.element);
   }

   @Override
   public ExecContext minusKey(Object key) {
      if (this.element.key.equals(key)) {
         return this.left;
      }
      ExecContext newLeft = this.left.minusKey(key);
      // Returning this when left is unchanged keeps identity, and this same check depends on that
      // one level up.
      if (newLeft == this.left) {
         return this;
      }
      // For example, removing key a from (A, B) leaves Empty on the left, so B alone is returned
      // rather than a link with an empty side.
      return newLeft == EmptyExecContext.INSTANCE ? this.element : new CombinedContext(newLeft, this.element);
   }
}
