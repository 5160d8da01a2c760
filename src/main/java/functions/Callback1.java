/*
 * Carries message replies and operation results in MessageChannel and ApiCallback.
 */
package functions;

/**
 * A callback of one argument.
 */
public interface Callback1 {
   Object invoke(Object value);
}
