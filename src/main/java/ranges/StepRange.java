/*
 * Stores its bounds as given and builds a new iterator for each iteration, so the range can be
 * walked any number of times.
 */
package ranges;

/**
 * first, first + step, ... up to and including last when the step reaches it. Empty when first is
 * already past last in the step's direction.
 */
public final class StepRange implements Progression {
   public final int first;
   public final int last;
   public final int step;

   public StepRange(int first, int last, int step) {
      this.first = first;
      this.last = last;
      this.step = step;
   }

   @Override
   public ProgressionIterator iterator() {
      // For 10, 1, -4 this yields 10, 6, 2; last is reached only when the step lands on it.
      return new ProgressionIterator(this.first, this.last, this.step);
   }
}
