/*
 * Looks up the stored HttpAuthHandler for every kind and makes the matching call; only kind 0
 * replies a value, which is a Boolean.
 */
package webview;

import android.webkit.HttpAuthHandler;

import functions.Callback1;

import java.util.List;

/**
 * HttpAuthHandler's channels: 0 useHttpAuthUsernamePassword, 1 cancel, 2 proceed.
 */
public class HttpAuthHandlerCallback extends ApiCallback {
   public HttpAuthHandlerCallback(ApiRegistrar api, int kind) {
      super(api, kind);
   }

   @Override
   Object call(List<Object> args, Callback1 success) {
      // The lookup comes first, so an unknown identifier fails with IllegalStateException even
      // when the kind is also unknown.
      HttpAuthHandler handler = (HttpAuthHandler)this.instance(args.get(0));
      switch (this.kind) {
         case 0:
            return handler.useHttpAuthUsernamePassword();
         case 1:
            handler.cancel();
            return null;
         case 2:
            // args 1 and 2 are the username and password.
            handler.proceed((String)args.get(1), (String)args.get(2));
            return null;
         default:
            throw new IllegalArgumentException("Unknown HttpAuthHandler operation " + this.kind);
      }
   }
}
