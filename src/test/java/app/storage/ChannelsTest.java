/*
 * Drives each channel end to end: a message is encoded with a StandardCodec and sent through a
 * HostMessenger on which SqlCommand registered the handlers, and each reply is decoded back. Tests
 * put objects into the provider's instances map, or read them from it, to set up and check what
 * the operations touched; Robolectric shadows expose the WebView's state. call insists on exactly
 * one success reply, while replies also lets a test watch replies that arrive after send returns.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SslCertificate;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import defaults.StandardCodec;

import host.HostMessenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import plugin.CodecProvider;

import webview.ApiRegistrar;
import webview.WebChromeClientImpl;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
   /**
    * Every channel name is this prefix followed by Api.method, such as WebView.getUrl.
    */
   private static final String PREFIX = "dev.flutter.pigeon.webview_flutter_android.";
   private final HostMessenger messenger = new HostMessenger();
   /**
    * Built like CodecProvider's own codec, so the bytes sent and replied match what the handlers
    * read and write.
    */
   private final StandardCodec codec = new StandardCodec(1);
   private CodecProvider provider;

   @Before
   public void setUp() {
      // Runs before each test, so every test starts with an empty instances map and freshly
      // registered handlers.
      this.provider = new CodecProvider(RuntimeEnvironment.getApplication());
      ApiRegistrar api = new ApiRegistrar(this.provider);
      SqlCommand.setUpCookieManager(this.messenger, api);
      SqlCommand.setUpHttpAuthHandler(this.messenger, api);
      SqlCommand.setUpSslCertificateDName(this.messenger, api);
      SqlCommand.setUpWebChromeClient(this.messenger, api);
      SqlCommand.setUpWebView(this.messenger, api);
   }

   /** Sends args on the channel and returns every decoded reply that came back, at once or later. */
   private List<Object> replies(String channel, Object... args) {
      List<Object> replies = new ArrayList<>();
      // The reply callback fills this list, so operations that answer later add to it after
      // replies returns.
      this.messenger.send(PREFIX + channel, this.codec.encodeMessage(Arrays.asList(args)),
         reply -> replies.add(this.codec.decodeMessage((ByteBuffer)reply)));
      return replies;
   }

   private Object call(String channel, Object... args) {
      List<Object> replies = this.replies(channel, args);
      // Expects exactly one reply, and a one-element list, which is the success shape; an error
      // reply has three elements.
      assertEquals(1, replies.size());
      List<?> reply = (List<?>)replies.get(0);
      assertEquals("success reply " + reply, 1, reply.size());
      return reply.get(0);
   }

   @Test
   public void cookieManagerChannelsReachTheCookieManager() {
      // WebView 2 is created first so that setAcceptThirdPartyCookies below has a stored WebView
      // to look up.
      this.call("WebView.pigeon_defaultConstructor", 2L);
      // The instance channel stores the process-wide manager under 1 and replies null.
      assertNull(this.call("CookieManager.instance", 1L));
      CookieManager manager = CookieManager.getInstance();
      assertSame(manager, this.provider.instances.get(1L));
      this.call("CookieManager.setCookie", 1L, "https://a.test", "k=v");
      assertEquals("k=v", manager.getCookie("https://a.test"));
      assertEquals("k=v", this.call("CookieManager.getCookies", 1L, "https://a.test"));
      List<Object> thirdParty = new ArrayList<>();
      // A recording subclass under 7 captures the arguments setAcceptThirdPartyCookies receives:
      // the WebView looked up by 2, and the flag.
      this.provider.instances.put(7L, new RoboCookieManager() {
         @Override
         public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            thirdParty.add(webView);
            thirdParty.add(accept);
         }
      });
      this.call("CookieManager.setAcceptThirdPartyCookies", 7L, 2L, true);
      assertEquals(Arrays.asList(this.provider.instances.get(2L), true), thirdParty);
      // The test expects removeAllCookies' callback to have run before send returns, so call sees
      // the one reply [true] and the cookie is gone.
      assertEquals(true, this.call("CookieManager.removeAllCookies", 1L));
      assertNull(manager.getCookie("https://a.test"));
   }

   @Test
   public void httpAuthHandlerChannelsReachTheHandler() {
      List<String> seen = new ArrayList<>();
      // An anonymous handler records cancel and proceed calls in order, so the final check shows
      // both arrived with their arguments.
      this.provider.instances.put(5L, new HttpAuthHandler() {
         @Override
         public boolean useHttpAuthUsernamePassword() {
            return true;
         }

         @Override
         public void cancel() {
            seen.add("cancel");
         }

         @Override
         public void proceed(String username, String password) {
            seen.add(username + ":" + password);
         }
      });
      assertEquals(true, this.call("HttpAuthHandler.useHttpAuthUsernamePassword", 5L));
      this.call("HttpAuthHandler.cancel", 5L);
      this.call("HttpAuthHandler.proceed", 5L, "user", "secret");
      assertEquals(Arrays.asList("cancel", "user:secret"), seen);
   }

   @Test
   public void sslCertificateDNameChannelsReplyTheNameParts() {
      // Only the issued-to name is used; getIssuedTo parses it into the DName stored under 6.
      SslCertificate certificate = new SslCertificate("CN=host.test, O=Org, OU=Unit", "CN=issuer", "", "");
      this.provider.instances.put(6L, certificate.getIssuedTo());
      assertEquals("host.test", this.call("SslCertificateDName.getCName", 6L));
      assertEquals("Org", this.call("SslCertificateDName.getOName", 6L));
      assertEquals("Unit", this.call("SslCertificateDName.getUName", 6L));
      // The result is compared with the DName's own full string, so the test does not depend on
      // how that string is formatted.
      assertEquals(certificate.getIssuedTo().getDName(), this.call("SslCertificateDName.getDName", 6L));
   }

   @Test
   public void webChromeClientReturnsTheValueSetForEachCallback() {
      this.call("WebChromeClient.pigeon_defaultConstructor", 3L);
      WebChromeClientImpl client = (WebChromeClientImpl)this.provider.instances.get(3L);
      String[] callbacks = {"OnShowFileChooser", "OnConsoleMessage", "OnJsAlert", "OnJsConfirm", "OnJsPrompt"};
      // Each pass sets one flag, checks that only that callback returns true, then clears it so
      // the next pass starts from all false; for OnJsAlert the expected array is {false, false,
      // true, false, false}.
      for (int i = 0; i < callbacks.length; ++i) {
         this.call("WebChromeClient.setSynchronousReturnValueFor" + callbacks[i], 3L, true);
         boolean[] expected = new boolean[5];
         expected[i] = true;
         assertArrayEquals(callbacks[i], expected, new boolean[] {client.onShowFileChooser(null, null, null),
            client.onConsoleMessage(null), client.onJsAlert(null, null, null, null),
            client.onJsConfirm(null, null, null, null), client.onJsPrompt(null, null, null, null, null)});
         this.call("WebChromeClient.setSynchronousReturnValueFor" + callbacks[i], 3L, false);
      }
   }

   @Test
   public void webViewChannelsReachTheWebView() {
      this.call("WebView.pigeon_defaultConstructor", 1L);
      WebView webView = (WebView)this.provider.instances.get(1L);
      ShadowWebView shadow = shadowOf(webView);
      // settings stores the WebView's WebSettings under the new identifier 2.
      this.call("WebView.settings", 1L, 2L);
      assertSame(webView.getSettings(), this.provider.instances.get(2L));

      // Three arguments pick the header overload, which the shadow records.
      this.call("WebView.loadUrl", 1L, "https://a.test", Collections.singletonMap("h", "v"));
      assertEquals(Collections.singletonMap("h", "v"), shadow.getLastAdditionalHttpHeaders());
      this.call("WebView.loadUrl", 1L, "https://b.test");
      assertEquals("https://b.test", this.call("WebView.getUrl", 1L));
      // The test expects the title to read back as the last loaded URL under Robolectric.
      assertEquals("https://b.test", this.call("WebView.getTitle", 1L));
      assertEquals(false, this.call("WebView.canGoBack", 1L));
      // Pushing two history entries makes canGoBack true; goBack then moves to the first entry,
      // and goForward moves back to the second.
      shadow.pushEntryToHistory("https://a.test");
      shadow.pushEntryToHistory("https://b.test");
      assertEquals(true, this.call("WebView.canGoBack", 1L));
      this.call("WebView.goBack", 1L);
      assertEquals("https://a.test", this.call("WebView.getUrl", 1L));
      assertEquals(true, this.call("WebView.canGoForward", 1L));
      this.call("WebView.goForward", 1L);
      assertEquals("https://b.test", this.call("WebView.getUrl", 1L));
      this.call("WebView.reload", 1L);
      assertEquals(1, shadow.getReloadInvocations());
      // Only the success reply is checked for postUrl.
      this.call("WebView.postUrl", 1L, "https://c.test", new byte[] {1});
      this.call("WebView.loadData", 1L, "<p>data</p>", "text/html", "utf-8");
      assertEquals("<p>data</p>", shadow.getLastLoadData().data);
      // The arguments are, in order: identifier, base URL, data, MIME type, encoding and history
      // URL.
      this.call("WebView.loadDataWithBaseUrl", 1L, "https://base.test", "<p>x</p>", "text/html", "utf-8", "https://history.test");
      assertEquals("https://base.test", shadow.getLastLoadDataWithBaseURL().baseUrl);
      this.call("WebView.clearCache", 1L, true);
      assertTrue(shadow.didClearCacheIncludeDiskFiles());

      // There is no reply yet, because evaluateJavascript returned PENDING; running the shadow's
      // stored callback then delivers the wrapped result ["4"] to the same list.
      List<Object> later = this.replies("WebView.evaluateJavascript", 1L, "2 + 2");
      assertTrue(later.isEmpty());
      assertEquals("2 + 2", shadow.getLastEvaluatedJavascript());
      shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("4");
      assertEquals(Collections.singletonList(Collections.singletonList("4")), later);

      this.call("WebChromeClient.pigeon_defaultConstructor", 3L);
      this.call("WebView.setWebChromeClient", 1L, 3L);
      assertSame(this.provider.instances.get(3L), shadow.getWebChromeClient());
      WebViewClient viewClient = new WebViewClient();
      DownloadListener listener = (url, agent, disposition, mime, length) -> { };
      // Any stored object can be exposed as a JavaScript channel; a plain Object is enough for the
      // lookup check.
      Object channel = new Object();
      this.provider.instances.put(4L, viewClient);
      this.provider.instances.put(5L, listener);
      this.provider.instances.put(6L, channel);
      this.call("WebView.setWebViewClient", 1L, 4L);
      assertSame(viewClient, shadow.getWebViewClient());
      this.call("WebView.setDownloadListener", 1L, 5L);
      assertSame(listener, shadow.getDownloadListener());
      this.call("WebView.addJavaScriptChannel", 1L, 6L, "bridge");
      assertSame(channel, shadow.getJavascriptInterface("bridge"));
      this.call("WebView.removeJavaScriptChannel", 1L, "bridge");
      assertNull(shadow.getJavascriptInterface("bridge"));
      // The Long passes through intValue, so 0xFF00FF00L arrives as the int 0xFF00FF00.
      this.call("WebView.setBackgroundColor", 1L, 0xFF00FF00L);
      assertEquals(0xFF00FF00, shadow.getBackgroundColor());
      // The static kind takes only the flag, with no WebView identifier, and replies null.
      assertNull(this.call("WebView.setWebContentsDebuggingEnabled", true));
      // destroy is called last, after every other operation on this WebView.
      this.call("WebView.destroy", 1L);
      assertTrue(shadow.wasDestroyCalled());
   }

   @Test
   public void failingOperationsReplyWithTheError() {
      // An unknown identifier becomes a single error reply: the exception class name, its message
      // naming the identifier, and null.
      assertEquals(Collections.singletonList(Arrays.asList("java.lang.IllegalStateException", "No object with identifier 99", null)),
         this.replies("WebView.getUrl", 99L));
      this.call("WebView.pigeon_defaultConstructor", 1L);
      // With only [1, 7], the plain loadUrl branch casts the Integer 7 to String, and the
      // ClassCastException is replied as a three-element error.
      List<?> reply = (List<?>)this.replies("WebView.loadUrl", 1L, 7).get(0);
      assertEquals("java.lang.ClassCastException", reply.get(0));
      assertEquals(3, reply.size());
   }

   @Test
   public void aNullApiRegistersNoHandlerAndANullMessengerIsRejected() {
      // Setting up again with a null api leaves no handler on the WebView channels registered in
      // setUp, so the test expects send to return null.
      SqlCommand.setUpWebView(this.messenger, null);
      assertNull(this.messenger.send(PREFIX + "WebView.getUrl", this.codec.encodeMessage(Arrays.asList(1L))));
      // A null messenger is refused at once with a NullPointerException whose message names
      // binaryMessenger.
      NullPointerException e = assertThrows(NullPointerException.class, () -> SqlCommand.setUpCookieManager(null, null));
      assertTrue(e.getMessage().contains("binaryMessenger"));
   }

   @Test
   public void standardCodecRoundTripsEveryType() {
      Map<Object, Object> map = new LinkedHashMap<>();
      map.put("key", 2.5);
      map.put(1, null);
      // Holds one value of each supported type: 1L << 40, which is 1099511627776, needs the LONG
      // tag, "héllo" needs two bytes for é, and the map has an Integer key and a null value.
      List<Object> value = Arrays.asList(null, true, false, 7, 1L << 40, -0.5, "héllo", new byte[] {1, 2}, Arrays.asList("x"), map);
      // A deep comparison is needed because List.equals compares the byte[] element by identity.
      assertTrue(SqlCommand.deepEquals(value, this.codec.decodeMessage(this.codec.encodeMessage(value))));
      // A plain Object has no tag, so encoding it throws.
      assertThrows(IllegalArgumentException.class, () -> this.codec.encodeMessage(new Object()));
   }
}
