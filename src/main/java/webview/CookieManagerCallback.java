/*
 * Maps each kind to one CookieManager call on the object stored under the first argument; kind 0
 * instead stores the process-wide CookieManager under that identifier.
 */
package webview;

import android.webkit.CookieManager;
import android.webkit.WebView;

import functions.Callback1;

import java.util.List;

/**
 * CookieManager's channels: 0 instance, 1 setCookie, 2 removeAllCookies,
 * 3 setAcceptThirdPartyCookies, 4 getCookies.
 */
public class CookieManagerCallback extends ApiCallback {
   public CookieManagerCallback(ApiRegistrar api, int kind) {
      super(api, kind);
   }

   @Override
   Object call(List<Object> args, Callback1 success) {
      if (this.kind == 0) {
         this.store(args.get(0), CookieManager.getInstance());
         return null;
      }
      CookieManager manager = (CookieManager)this.instance(args.get(0));
      switch (this.kind) {
         case 1:
            manager.setCookie((String)args.get(1), (String)args.get(2));
            return null;
         case 2:
            // The platform's callback passes a Boolean to success, so the reply arrives later as
            // [true] or [false].
            manager.removeAllCookies(success::invoke);
            return PENDING;
         case 3:
            // Both the manager and the WebView must already be stored under their identifiers.
            manager.setAcceptThirdPartyCookies((WebView)this.instance(args.get(1)), (Boolean)args.get(2));
            return null;
         case 4:
            // Replies the cookie string for the URL, or null when there are no cookies for it.
            return manager.getCookie((String)args.get(1));
         default:
            throw new IllegalArgumentException("Unknown CookieManager operation " + this.kind);
      }
   }
}
