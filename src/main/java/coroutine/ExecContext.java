package coroutine;

/**
 * A set of elements, at most one for each key. The empty context, a single ContextElement and a
 * CombinedContext of two or more elements are its forms.
 */
public interface ExecContext {
   /**
    * Passes initial and then each element, from the first added to the last, through operation.
    */
   Object fold(Object initial, ContextMerger operation);

   /**
    * This context without the element of the given key.
    */
   ExecContext minusKey(Object key);
}
