package reflect;

/**
 * A reference to a type, as the helpers that convert types take it.
 */
public interface TypeRef {
}
