/*
 * MethodCallCommand hands one of these out through getResult.
 */
package result;

/**
 * Receives the outcome of a command: a result, or an error with its message.
 */
public interface ResultHandler {
   void success(Object result);

   void error(Object result, String error);
}
