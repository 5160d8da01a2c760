/*
 * Walks first, first + step, and so on while the next value has not passed last. It decides
 * hasMore one step ahead, so hasNext is just a field read.
 */
package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ProgressionIterator implements Iterator<Integer> {
   public boolean hasMore;
   private final int last;
   private final int step;
   // A long, so that stepping past Integer.MAX_VALUE or MIN_VALUE cannot wrap around
   private long next;

   public ProgressionIterator(int first, int last, int step) {
      this.last = last;
      this.step = step;
      this.next = first;
      this.hasMore = step > 0 ? first <= last : first >= last;
   }

   public int nextInt() {
      if (!this.hasMore) {
         throw new NoSuchElementException();
      }
      int value = (int)this.next;
      this.next += this.step;
      // For first 1, last 7 and step 3, the values are 1, 4 and 7; then next is 10, which is
      // greater than 7, so hasMore turns false. A step of 0 takes the second test and leaves next
      // unchanged.
      this.hasMore = this.step > 0 ? this.next <= this.last : this.next >= this.last;
      return value;
   }

   @Override
   public boolean hasNext() {
      return this.hasMore;
   }

   @Override
   public Integer next() {
      return this.nextInt();
   }
}
