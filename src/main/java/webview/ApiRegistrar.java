/*
 * Every ApiCallback reaches the shared identifier map and the Android context through
 * codecProvider.
 */
package webview;

import plugin.CodecProvider;

/**
 * Hands the channel handlers that SqlCommand registers their CodecProvider.
 */
public class ApiRegistrar {
   public final CodecProvider codecProvider;

   public ApiRegistrar(CodecProvider codecProvider) {
      this.codecProvider = codecProvider;
   }
}
