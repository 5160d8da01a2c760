/*
 * Turns one decoded message into one call of the subclass's call, then shapes the reply: either a
 * wrapped result, or a three-element error when call throws. Operations that finish later return
 * PENDING and afterwards pass their result to success, which wraps it the same way. Objects named
 * in the arguments are looked up in the shared CodecProvider instances map.
 */
package webview;

import functions.Callback1;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import messaging.MessageHandler;

/**
 * The handler of one channel: kind picks the operation. A message is a List of arguments, an
 * object's Long identifier first, and the reply is [result], or [exception class name, message,
 * null] when the operation throws.
 */
public abstract class ApiCallback implements MessageHandler {
   /** Returned by an operation that replies later, through the callback it was given. */
   static final Object PENDING = new Object();

   public final ApiRegistrar api;
   public final int kind;

   public ApiCallback(ApiRegistrar api, int kind) {
      this.api = api;
      this.kind = kind;
   }

   @Override
   public void onMessage(Object message, Callback1 reply) {
      // Every success reply, whether immediate or later, is a one-element list, so a null result
      // still replies [null].
      Callback1 success = result -> reply.invoke(Collections.singletonList(result));
      Object result;
      try {
         result = this.call((List<Object>)message, success);
      } catch (Exception e) {
         // Only exceptions thrown by call are caught, and Errors propagate; the third element is
         // always null.
         reply.invoke(Arrays.asList(e.getClass().getName(), e.getMessage(), null));
         return;
      }
      // PENDING is compared by identity, so any other return value, null included, is replied at
      // once.
      if (result != PENDING) {
         success.invoke(result);
      }
   }

   /**
    * Runs this kind's operation and returns its result, or PENDING once it has arranged to pass
    * the result to success later.
    */
   abstract Object call(List<Object> args, Callback1 success);

   Object instance(Object identifier) {
      // Identifiers are normalised to long, so an Integer 1 and a Long 1 name the same object. A
      // missing one throws IllegalStateException, which becomes an error reply.
      Object instance = this.api.codecProvider.instances.get(((Number)identifier).longValue());
      if (instance == null) {
         throw new IllegalStateException("No object with identifier " + identifier);
      }
      return instance;
   }

   Object instanceOrNull(Object identifier) {
      return identifier == null ? null : this.instance(identifier);
   }

   void store(Object identifier, Object instance) {
      this.api.codecProvider.instances.put(((Number)identifier).longValue(), instance);
   }
}
