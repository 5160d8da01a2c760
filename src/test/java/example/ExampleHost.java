/*
 * Registers the plugin's channel handlers on a HostMessenger, then drives them as the other end of
 * each channel would. Each send encodes its arguments as a list with the standard codec, and the
 * messenger hands the message to the handler registered for that name. The reply then comes back
 * to a callback that decodes and prints it. The setUp calls must come before any send; otherwise
 * the messenger finds no handler and replies with null. Ids 1 and 2 are created before use, while
 * 9 is never created, so its reply shows what an unknown id gives.
 */
package example;

import app.storage.SqlCommand;

import defaults.StandardCodec;

import host.HostMessenger;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.CodecProvider;

import webview.ApiRegistrar;

/**
 * Plays the host: sets up every channel, sends a few messages and prints each decoded reply. It
 * asserts nothing. JUnit only starts it, so that Robolectric can give it an Android to run on;
 * the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
   private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";
   private final HostMessenger messenger = new HostMessenger();
   private final StandardCodec codec = new StandardCodec(1);

   private void send(String channel, Object... args) {
      // The channel name is the shared prefix followed by "Api.method".
      this.messenger.send(PREFIX + channel, this.codec.encodeMessage(Arrays.asList(args)),
         reply -> {
            System.out.println(channel + " " + Arrays.asList(args) + " -> " + this.codec.decodeMessage((ByteBuffer)reply));
            // The callback type returns a value. Null is returned because the reply is only
            // printed.
            return null;
         });
   }

   @Test
   public void run() {
      ApiRegistrar api = new ApiRegistrar(new CodecProvider(RuntimeEnvironment.getApplication()));
      SqlCommand.setUpCookieManager(this.messenger, api);
      SqlCommand.setUpHttpAuthHandler(this.messenger, api);
      SqlCommand.setUpSslCertificateDName(this.messenger, api);
      SqlCommand.setUpWebChromeClient(this.messenger, api);
      SqlCommand.setUpWebView(this.messenger, api);

      this.send("WebView.pigeon_defaultConstructor", 1L);
      this.send("WebView.loadUrl", 1L, "https://example.test/page");
      this.send("WebView.getUrl", 1L);
      this.send("CookieManager.instance", 2L);
      this.send("CookieManager.setCookie", 2L, "https://example.test", "session=42");
      this.send("CookieManager.getCookies", 2L, "https://example.test");
      this.send("WebView.getTitle", 9L);
   }
}
