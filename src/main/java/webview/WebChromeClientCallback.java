/*
 * Creates WebChromeClientImpl objects and sets the flag that each of their callbacks returns;
 * every kind replies null.
 */
package webview;

import functions.Callback1;

import java.util.List;

/**
 * WebChromeClient's channels: 0 pigeon_defaultConstructor, then setSynchronousReturnValueFor
 * 1 OnShowFileChooser, 2 OnConsoleMessage, 3 OnJsAlert, 4 OnJsConfirm, 5 OnJsPrompt.
 */
public class WebChromeClientCallback extends ApiCallback {
   public WebChromeClientCallback(ApiRegistrar api, int kind) {
      super(api, kind);
   }

   @Override
   Object call(List<Object> args, Callback1 success) {
      // Kind k from 1 to 5 writes returnValues[k - 1]. For example, kind 3, OnJsAlert, sets
      // returnValues[2], which onJsAlert then returns.
      if (this.kind == 0) {
         this.store(args.get(0), new WebChromeClientImpl());
      } else if (this.kind <= 5) {
         ((WebChromeClientImpl)this.instance(args.get(0))).returnValues[this.kind - 1] = (Boolean)args.get(1);
      } else {
         throw new IllegalArgumentException("Unknown WebChromeClient operation " + this.kind);
      }
      return null;
   }
}
