/*
 * Each callback ignores its arguments and returns one slot of returnValues, which
 * WebChromeClientCallback kinds 1 to 5 write. A new instance answers false everywhere, and nulls
 * can be passed for every argument.
 */
package webview;

import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * The WebChromeClient that pigeon_defaultConstructor creates. Its callbacks return what the
 * setSynchronousReturnValueFor... channels set, false until then.
 */
public class WebChromeClientImpl extends WebChromeClient {
   /** onShowFileChooser, onConsoleMessage, onJsAlert, onJsConfirm, onJsPrompt, in that order. */
   public final boolean[] returnValues = new boolean[5];

   /**
    * Returns slot 0, which kind 1 sets.
    */
   @Override
   public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
      return this.returnValues[0];
   }

   /**
    * Returns slot 1, which kind 2 sets.
    */
   @Override
   public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
      return this.returnValues[1];
   }

   /**
    * Returns slot 2, which kind 3 sets.
    */
   @Override
   public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      return this.returnValues[2];
   }

   /**
    * Returns slot 3, which kind 4 sets.
    */
   @Override
   public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      return this.returnValues[3];
   }

   /**
    * Returns slot 4, which kind 5 sets.
    */
   @Override
   public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      return this.returnValues[4];
   }
}
