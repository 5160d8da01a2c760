/*
 * Carries one named method call to whatever consumes SqlCommands of kind 4: the method name, a
 * parameter map read key by key through getParam, and the ResultHandler that receives the outcome.
 * The constructor keeps the caller's map reference itself, so later changes to that map show
 * through getParam. Of the overrides here, only getParam, getMethodName and getResult answer; all
 * the others throw UnsupportedOperationException.
 */
package app.storage;

import functions.Callback1;

import future.ListenerNode;
import future.PendingFuture;
import future.WaitNode;

import java.util.Map;

import result.ResultHandler;

/**
 * The kind-4 SqlCommand: a method call by name, with its parameters, that answers to a
 * ResultHandler. The future and state members of other kinds have no part in it.
 */
public class MethodCallCommand extends SqlCommand {
   private final String methodName;
   private final Map<String, Object> params;
   private final ResultHandler result;

   public MethodCallCommand(String methodName, Map<String, Object> params, ResultHandler result) {
      super(4);
      this.methodName = methodName;
      this.params = params;
      this.result = result;
   }

   @Override
   public Object getParam(String key) {
      // Returns whatever the map's get gives, which is null both for an absent key and for a key
      // mapped to null; a null params map makes this throw NullPointerException.
      return this.params.get(key);
   }

   @Override
   public String getMethodName() {
      return this.methodName;
   }

   @Override
   public ResultHandler getResult() {
      return this.result;
   }

   @Override
   public void linkWaiter(WaitNode waiter, WaitNode next) {
      // This and each remaining override throw at once, so code holding a SqlCommand must not call
      // them on a kind-4 command.
      throw new UnsupportedOperationException();
   }

   @Override
   public void setWaiterThread(WaitNode waiter, Thread thread) {
      throw new UnsupportedOperationException();
   }

   @Override
   public SqlCommand create(String name, Callback1 callback) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setState(boolean enabled) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean casListeners(PendingFuture future, ListenerNode listener) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean casValue(PendingFuture future, Object expect, Object update) {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean casWaiters(PendingFuture future, WaitNode expect, WaitNode update) {
      throw new UnsupportedOperationException();
   }

   @Override
   public Object getValue() {
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean isCompleted() {
      throw new UnsupportedOperationException();
   }
}
