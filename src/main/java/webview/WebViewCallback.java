/*
 * Dispatches each kind to one WebView call. Kind 0 builds a WebView from the shared context and
 * stores it under the given identifier, and kind 19 is static and takes no WebView. Every other
 * kind first looks up the WebView named by the first argument, and objects passed as later
 * arguments are looked up the same way. Only evaluateJavascript replies later.
 */
package webview;

import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import functions.Callback1;

import java.util.List;
import java.util.Map;

/**
 * WebView's channels: 0 pigeon_defaultConstructor, 1 setDownloadListener, 2 settings,
 * 3 setWebChromeClient, 4 setBackgroundColor, 5 destroy, 6 loadData, 7 loadDataWithBaseUrl,
 * 8 loadUrl, 9 postUrl, 10 getUrl, 11 goForward, 12 canGoBack, 13 canGoForward, 14 goBack,
 * 15 reload, 16 clearCache, 17 evaluateJavascript, 18 getTitle, 19 setWebContentsDebuggingEnabled,
 * 20 setWebViewClient, 21 addJavaScriptChannel, 22 removeJavaScriptChannel.
 */
public class WebViewCallback extends ApiCallback {
   public WebViewCallback(ApiRegistrar api, int kind) {
      super(api, kind);
   }

   @Override
   Object call(List<Object> args, Callback1 success) {
      if (this.kind == 0) {
         this.store(args.get(0), new WebView(this.api.codecProvider.context));
         return null;
      }
      // Kind 19 is handled before the lookup because its first argument is the Boolean flag, not
      // an identifier.
      if (this.kind == 19) {
         WebView.setWebContentsDebuggingEnabled((Boolean)args.get(0));
         return null;
      }
      WebView webView = (WebView)this.instance(args.get(0));
      switch (this.kind) {
         case 1:
            // instanceOrNull lets a null identifier clear the listener; kind 3 does the same for
            // the chrome client.
            webView.setDownloadListener((DownloadListener)this.instanceOrNull(args.get(1)));
            return null;
         case 2:
            // args 1 is the identifier chosen for the settings object, and later messages reach
            // the settings through it.
            this.store(args.get(1), webView.getSettings());
            return null;
         case 3:
            webView.setWebChromeClient((WebChromeClient)this.instanceOrNull(args.get(1)));
            return null;
         case 4:
            // Takes any Number and keeps its low 32 bits: 0xFF00FF00L, which is 4278255360,
            // becomes the int 0xFF00FF00, which is -16711936.
            webView.setBackgroundColor(((Number)args.get(1)).intValue());
            return null;
         case 5:
            webView.destroy();
            return null;
         case 6:
            webView.loadData((String)args.get(1), (String)args.get(2), (String)args.get(3));
            return null;
         case 7:
            webView.loadDataWithBaseURL((String)args.get(1), (String)args.get(2), (String)args.get(3), (String)args.get(4), (String)args.get(5));
            return null;
         case 8:
            // A third argument selects the overload with extra HTTP headers; with only [id, url]
            // the plain overload runs.
            if (args.size() > 2) {
               webView.loadUrl((String)args.get(1), (Map<String, String>)args.get(2));
            } else {
               webView.loadUrl((String)args.get(1));
            }
            return null;
         case 9:
            webView.postUrl((String)args.get(1), (byte[])args.get(2));
            return null;
         case 10:
            return webView.getUrl();
         case 11:
            webView.goForward();
            return null;
         case 12:
            return webView.canGoBack();
         case 13:
            return webView.canGoForward();
         case 14:
            webView.goBack();
            return null;
         case 15:
            webView.reload();
            return null;
         case 16:
            webView.clearCache((Boolean)args.get(1));
            return null;
         case 17:
            // The JavaScript result string arrives through success after this method returns, so
            // the reply is sent then.
            webView.evaluateJavascript((String)args.get(1), success::invoke);
            return PENDING;
         case 18:
            return webView.getTitle();
         case 20:
            // Unlike kinds 1 and 3, this uses instance, so the identifier must name a stored
            // client.
            webView.setWebViewClient((WebViewClient)this.instance(args.get(1)));
            return null;
         case 21:
            // Exposes the stored object to page scripts under the name in args 2; kind 22 removes
            // it by that name.
            webView.addJavascriptInterface(this.instance(args.get(1)), (String)args.get(2));
            return null;
         case 22:
            webView.removeJavascriptInterface((String)args.get(1));
            return null;
         default:
            throw new IllegalArgumentException("Unknown WebView operation " + this.kind);
      }
   }
}
