package future;

/**
 * Named in SqlCommand's abstract signatures; no implementation here uses it.
 */
public class ListenerNode {
}
