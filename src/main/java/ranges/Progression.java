package ranges;

/**
 * A sequence of ints from a first value towards a last one by a fixed step. Its iterator is a
 * ProgressionIterator.
 */
public interface Progression extends Iterable<Integer> {
}
