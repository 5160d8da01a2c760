/*
 * Bundles an abstract command base with a set of static helpers. The helpers register platform
 * message channels for cookie, HTTP-auth, certificate-name, chrome-client and web-view calls, and
 * run a shared-preferences backup, cleanup and decrypt-check sequence for encrypted entries. They
 * also cover reflection and value utilities and display, window and media helpers. The backup
 * helpers share one status key in the config source's marker preferences. createBackup copies
 * prefix-matched data and all wrapped keys to "_BACKUP" siblings, cleanUpOriginals drops originals
 * that have no "_MIGRATED" marker, and deleteBackup removes the copies and clears the status so
 * that a later backup starts fresh. Instances read their request through getParam and send
 * outcomes to the handler returned by getResult.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;

import channels.MessageChannel;

import compat.WindowLayoutCompat;

import coroutine.ContextMerger;
import coroutine.EmptyExecContext;
import coroutine.ExecContext;

import defaults.StandardCodec;

import functions.Callback1;

import future.ListenerNode;
import future.PendingFuture;
import future.WaitNode;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import media.ImageMetadata;

import messaging.Codec;
import messaging.MessageSender;

import platform.JavaVersionInfo;

import plugin.StorageOptions;

import prefs.ConfigSource;

import query.SqlQuery;

import ranges.Progression;
import ranges.ProgressionIterator;
import ranges.StepRange;

import reflect.TypeRef;

import reflection.SuppressedAccess;

import result.ResultHandler;

import runtime.Checks;
import runtime.ClassRef;

import webview.ApiRegistrar;
import webview.CookieManagerCallback;
import webview.HttpAuthHandlerCallback;
import webview.SslCertificateDNameCallback;
import webview.WebChromeClientCallback;
import webview.WebViewCallback;

/**
 * Implements ResultHandler by forwarding success and error to the handler from getResult, so a
 * subclass's getResult decides where outcomes go. None of the static helpers below need an
 * instance.
 */
public abstract class SqlCommand implements ResultHandler {
   public static long sequence;
   public static Method setAccessorMethod;
   public static Method getAccessorMethod;
   public static Method invokeMethod;
   /**
    * With tracking on, the value stored under this key goes from absent to "started" to "complete"
    * as createBackup runs. createBackup treats "complete" and "deleted" as finished and skips
    * them. It treats "started" as a partial copy that must be discarded and redone.
    */
   private static final String BACKUP_STATUS_KEY = "FlutterSecureStorageBackupStatus";
   private static final String INCOMPLETE_BACKUP_STATUS = "started";
   private static final String BACKUP_COMPLETE_STATUS = "complete";
   private static final String BACKUP_DELETED_STATUS = "deleted";
   /**
    * Set once at construction. toString only formats a query for kind 4 and falls back to Object's
    * form for every other value.
    */
   public final int kind;

   public SqlCommand(int kind) {
      this.kind = kind;
   }

   /**
    * Reads rotation from the first track whose MIME type starts with "image/" and stores display
    * dimensions, swapped for quarter turns. The width and height must already be set on metadata.
    * If no track matches, the rotated fields are left as they were.
    */
   public static void readImageMetadata(ImageMetadata metadata, MediaExtractor extractor) {
      try {
         int trackCount = extractor.getTrackCount();

         for(int i = 0; i < trackCount; ++i) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString("mime");
            if (mime != null && mime.startsWith("image/")) {
               // A track without a rotation key counts as unrotated, so its dimensions are copied
               // straight across.
               int clockwiseRotation = 0;
               if (trackFormat.containsKey("rotation-degrees")) {
                  clockwiseRotation = trackFormat.getInteger("rotation-degrees");
               }

               // Example: width 4000 and height 3000 with rotation 90 give rotatedWidth 3000 and
               // rotatedHeight 4000, while rotation 180 keeps 4000 by 3000.
               int displayWidth = metadata.width;
               int displayHeight = metadata.height;
               // A quarter turn swaps the reported dimensions
               if (clockwiseRotation == 90 || clockwiseRotation == 270) {
                  displayWidth = displayHeight;
                  displayHeight = metadata.width;
               }

               metadata.rotatedHeight = displayHeight;
               metadata.rotatedWidth = displayWidth;
               metadata.rotationDegrees = clockwiseRotation;
               // Stops at the first image track, so a later image track never overrides the
               // result.
               return;
            }
         }

      } catch (Exception e) {
         // Extractor failures are logged and swallowed. The rotated fields are written only just
         // before the return, so a failure leaves them unchanged.
         Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e);
      }
   }

   /**
    * Opens the named preferences file and returns the first String value whose key contains the
    * given text, or null when none does. Non-String values are skipped even when their key
    * matches. The iteration order of getAll's map is not defined, so if several keys contain the
    * text, such as "a_token" and "b_token" for "token", which one is returned is not fixed.
    */
   public static String findPrefValue(Context context, String prefsPath, String contains) {
      Iterator<?> iterator = context.getSharedPreferences(prefsPath, Context.MODE_PRIVATE).getAll()
         .entrySet()
         .iterator();

      Map.Entry<?, ?> element;
      do {
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            // The inner loop skips values that are not Strings. The outer loop then rejects keys
            // that lack the text and resumes the scan.
            element = (Map.Entry)iterator.next();
         } while(!(element.getValue() instanceof String));
      } while(!((String)element.getKey()).contains(contains));

      return (String)element.getValue();
   }

   /**
    * Below API 30, isHidden clears the three layout flags and false sets them. No other visibility
    * flags change.
    */
   public static void setSystemUiHidden(Window window, boolean isHidden) {
      // On API 30 and above, the flag is passed unchanged to the compat helper and the decor
      // view's flags are not touched.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         WindowLayoutCompat.setFitsSystemWindows(window, isHidden);
      } else {
         View decorView = window.getDecorView();
         // Starts from the current flags so that every bit outside the three layout flags is kept
         // as it was.
         int systemUiVisibility = decorView.getSystemUiVisibility();
         int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
         if (isHidden) {
            systemUiVisibility &= ~layoutFlags;
         } else {
            systemUiVisibility |= layoutFlags;
         }

         decorView.setSystemUiVisibility(systemUiVisibility);
      }
   }

   /**
    * Registers one channel per cookie call. Each channel gets a callback built from the same api
    * plus a distinct index, from 0 to 4 in list order. A null api sets a null handler on every
    * channel instead. The messenger must be non-null, which is checked before anything is built.
    */
   public static void setUpCookieManager(MessageSender binaryMessenger, ApiRegistrar api) {
      Checks.checkParameter(binaryMessenger, "binaryMessenger");
      Codec codec;
      // The api's codec provider is used when present. Otherwise one fresh StandardCodec is
      // created and shared, so every channel registered by this call encodes with the same codec.
      if (api != null && api.codecProvider != null) {
         codec = api.codecProvider.getCodec();
      } else {
         codec = new StandardCodec(1);
      }

      MessageChannel channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.CookieManager.instance",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new CookieManagerCallback(api, 0));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.CookieManager.setCookie",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new CookieManagerCallback(api, 1));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.CookieManager.removeAllCookies",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new CookieManagerCallback(api, 2));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.CookieManager.setAcceptThirdPartyCookies",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new CookieManagerCallback(api, 3));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.CookieManager.getCookies",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new CookieManagerCallback(api, 4));
      } else {
         channel.setHandler(null);
      }

   }

   /**
    * Follows the same registration pattern as setUpCookieManager for the three auth-handler calls,
    * with callback indices 0 to 2 in list order. A null api clears all three handlers.
    */
   public static void setUpHttpAuthHandler(MessageSender binaryMessenger, ApiRegistrar api) {
      Checks.checkParameter(binaryMessenger, "binaryMessenger");
      Codec codec;
      if (api != null && api.codecProvider != null) {
         codec = api.codecProvider.getCodec();
      } else {
         codec = new StandardCodec(1);
      }

      MessageChannel channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.useHttpAuthUsernamePassword",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new HttpAuthHandlerCallback(api, 0));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.cancel",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new HttpAuthHandlerCallback(api, 1));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.proceed",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new HttpAuthHandlerCallback(api, 2));
      } else {
         channel.setHandler(null);
      }

   }

   /**
    * Follows the same pattern for the four distinguished-name getters, with callback indices 0 to
    * 3 in list order. The codec choice and the null-api handling match the cookie setup.
    */
   public static void setUpSslCertificateDName(MessageSender binaryMessenger, ApiRegistrar api) {
      Checks.checkParameter(binaryMessenger, "binaryMessenger");
      Codec codec;
      if (api != null && api.codecProvider != null) {
         codec = api.codecProvider.getCodec();
      } else {
         codec = new StandardCodec(1);
      }

      MessageChannel channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getCName",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new SslCertificateDNameCallback(api, 0));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getDName",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new SslCertificateDNameCallback(api, 1));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getOName",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new SslCertificateDNameCallback(api, 2));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.getUName",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new SslCertificateDNameCallback(api, 3));
      } else {
         channel.setHandler(null);
      }

   }

   /**
    * Registers six channels with indices 0 to 5 in list order: the default constructor, then the
    * five setters for synchronous return values. A null api clears every handler.
    */
   public static void setUpWebChromeClient(MessageSender binaryMessenger, ApiRegistrar api) {
      Checks.checkParameter(binaryMessenger, "binaryMessenger");
      Codec codec;
      if (api != null && api.codecProvider != null) {
         codec = api.codecProvider.getCodec();
      } else {
         codec = new StandardCodec(1);
      }

      MessageChannel channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebChromeClientCallback(api, 0));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebChromeClientCallback(api, 1));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebChromeClientCallback(api, 2));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebChromeClientCallback(api, 3));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebChromeClientCallback(api, 4));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebChromeClientCallback(api, 5));
      } else {
         channel.setHandler(null);
      }

   }

   /**
    * Registers 23 web-view channels. Unlike the other setup methods, the callback indices do not
    * follow list order: settings uses 2, goForward uses 11 and setDownloadListener uses 1. Any
    * edit must keep each channel name paired with its own index rather than renumbering by
    * position.
    */
   public static void setUpWebView(MessageSender binaryMessenger, ApiRegistrar api) {
      Checks.checkParameter(binaryMessenger, "binaryMessenger");
      Codec codec;
      if (api != null && api.codecProvider != null) {
         codec = api.codecProvider.getCodec();
      } else {
         codec = new StandardCodec(1);
      }

      MessageChannel channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_defaultConstructor",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 0));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.settings",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 2));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.loadData",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 6));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.loadDataWithBaseUrl",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 7));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.loadUrl",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 8));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.postUrl",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 9));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.getUrl",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 10));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.canGoBack",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 12));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.canGoForward",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 13));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.goBack",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 14));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.goForward",
         codec,
         15,
         false);
      // goForward takes index 11, which sits between getUrl's 10 and canGoBack's 12.
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 11));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.reload",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 15));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.clearCache",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 16));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.evaluateJavascript",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 17));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.getTitle",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 18));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.setWebContentsDebuggingEnabled",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 19));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.setWebViewClient",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 20));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.addJavaScriptChannel",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 21));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.removeJavaScriptChannel",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 22));
      } else {
         channel.setHandler(null);
      }

      // The last four channels take the low indices 1, 3, 4 and 5 that were skipped earlier, so
      // indices 0 through 22 are each used exactly once.
      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.setDownloadListener",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 1));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.setWebChromeClient",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 3));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.setBackgroundColor",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 4));
      } else {
         channel.setHandler(null);
      }

      channel = new MessageChannel(binaryMessenger,
         "dev.flutter.pigeon.webview_flutter_android.WebView.destroy",
         codec,
         15,
         false);
      if (api != null) {
         channel.setHandler(new WebViewCallback(api, 5));
      } else {
         channel.setHandler(null);
      }

   }

   /**
    * Returns true when startWith is a prefix of bytes, comparing element by element. A null prefix
    * or one longer than bytes gives false, and an empty prefix gives true. Example: {1,2,3} starts
    * with {1,2} but not with {2}. If bytes is null and the prefix is not, reading its length
    * throws NullPointerException.
    */
   public static boolean bytesStartWith(byte[] bytes, byte[] startWith) {
      if (startWith != null && bytes.length >= startWith.length) {
         for(int i = 0; i < startWith.length; ++i) {
            if (bytes[i] != startWith[i]) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Keeps at most the first 127 chars: a 200-char string becomes its first 127 chars, and a
    * string of 127 or fewer is returned as the same object. Length counts UTF-16 units, not code
    * points.
    */
   public static String truncateString(String value) {
      return value.length() <= 127 ? value : value.substring(0, 127);
   }

   /**
    * Returns a new list on each call. On API 28 and above the list is always empty. Below that,
    * the method reaches into framework fields by name. A missing or inaccessible field logs a
    * warning and also yields an empty list.
    */
   public static ArrayList getDisplayListeners(DisplayManager dm) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         return new ArrayList();
      } else {
         try {
            // Reads the hidden listener list through DisplayManagerGlobal
            Field mGlobalField = DisplayManager.class.getDeclaredField("mGlobal");
            mGlobalField.setAccessible(true);
            Object mGlobal = mGlobalField.get(dm);
            // The field is looked up on the runtime class of the global object, so it is found on
            // whichever class the framework instance actually has.
            Field mDisplayListenersField = mGlobal.getClass().getDeclaredField("mDisplayListeners");
            mDisplayListenersField.setAccessible(true);
            ArrayList<Object> displayListenerProxies = (ArrayList)mDisplayListenersField.get(mGlobal);
            ArrayList<DisplayManager.DisplayListener> displayListeners = new ArrayList();
            Field listenerField = null;
            Iterator proxyIterator = displayListenerProxies.iterator();

            while(proxyIterator.hasNext()) {
               Object proxy = proxyIterator.next();
               // The listener field is resolved once from the first proxy and reused for the rest.
               // getField, unlike getDeclaredField above, finds only public fields, including
               // inherited ones. An empty proxy list skips this step and returns an empty result.
               if (listenerField == null) {
                  listenerField = proxy.getClass().getField("mListener");
                  listenerField.setAccessible(true);
               }

               displayListeners.add((DisplayManager.DisplayListener)listenerField.get(proxy));
            }

            return displayListeners;
         } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w("DisplayListenerProxy", "Could not extract WebView's display listeners. " + e);
            return new ArrayList();
         }
      }
   }

   /**
    * Attaches exception as suppressed on throwable. Both arguments are null-checked first. Passing
    * the same object twice does nothing, because a throwable cannot suppress itself.
    */
   public static void addSuppressedException(Throwable throwable, Throwable exception) {
      try {
         Checks.checkParameter(throwable, "<this>");
         Checks.checkParameter(exception, "exception");
         if (throwable != exception) {
            Integer sdk = JavaVersionInfo.version;
            // Older runtimes lack Throwable.addSuppressed, so it is called reflectively
            if (sdk != null && sdk < Build.VERSION_CODES.KITKAT) {
               Method m = SuppressedAccess.addSuppressedMethod;
               // When the reflective method is not available, the exception is silently left
               // unattached.
               if (m != null) {
                  m.invoke(throwable, exception);
               }
            } else {
               throwable.addSuppressed(exception);
            }
         }
      } catch (Throwable thrown) {
         // Anything thrown inside, including checked exceptions from the reflective invoke, is
         // rethrown unchanged. throwUnchecked never returns; the throw keyword here only tells the
         // compiler that this path ends.
         throw throwUnchecked(thrown);
      }
   }

   /**
    * Widens an int array element by element into a new long array; for example, int[]{1, -2}
    * becomes long[]{1L, -2L}. A long array is returned as the same instance rather than a copy.
    * Any other value, null included, gives null.
    */
   public static long[] toLongArray(Serializable field) {
      if (field instanceof int[]) {
         int[] ints = (int[])field;
         long[] longs = new long[ints.length];

         for(int i = 0; i < ints.length; ++i) {
            longs[i] = ints[i];
         }

         return longs;
      } else {
         return field instanceof long[] ? (long[])field : null;
      }
   }

   /**
    * Copies each String entry of dataSource whose key contains prefix, and every String entry of
    * keyStorage, to the same key plus "_BACKUP" in the same file, leaving the originals in place.
    * With trackBackupStatus on, the status is set to "started" before copying and to "complete"
    * after both commits. A crash mid-copy therefore leaves "started", and the next call discards
    * the partial copies and redoes them. A failed commit throws RuntimeException.
    */
   public static void createBackup(SharedPreferences dataSource, SharedPreferences keyStorage, ConfigSource configSource, StorageOptions options, String prefix) {
      SharedPreferences markerPrefs = configSource.markerPrefs;
      // Either finished status makes the call a no-op. Only null, "started" or any other value
      // lets copying proceed.
      String status = configSource.readString(BACKUP_STATUS_KEY);
      if (BACKUP_COMPLETE_STATUS.equals(status) || BACKUP_DELETED_STATUS.equals(status)) {
         Log.d("MigrationBackup", "Backup already exists (status: " + status + "), skipping");
      } else {
         if (INCOMPLETE_BACKUP_STATUS.equals(status)) {
            Log.w("MigrationBackup", "Found incomplete backup (status: " + INCOMPLETE_BACKUP_STATUS + "), deleting and restarting");
            // Partial copies from an interrupted run are removed first, so the fresh copy is not
            // mixed with stale entries.
            deleteBackupEntries(dataSource, keyStorage, prefix);
         }

         Log.i("MigrationBackup", "Starting backup creation (rename operation)...");
         // Without tracking, no status is written here, so every call copies again and overwrites
         // existing _BACKUP entries with the current values.
         if (options.trackBackupStatus) {
            markerPrefs.edit().putString(BACKUP_STATUS_KEY, INCOMPLETE_BACKUP_STATUS).commit();
         }

         int dataItemsBackedUp = 0;
         SharedPreferences.Editor dataBackupEditor = dataSource.edit();
         Iterator dataIterator = dataSource.getAll().entrySet().iterator();

         Map.Entry entry;
         String secureKey;
         while(dataIterator.hasNext()) {
            entry = (Map.Entry)dataIterator.next();
            secureKey = (String)entry.getKey();
            // Example with prefix "pfx": "pfx_name" is copied to "pfx_name_BACKUP", "other" is
            // skipped, and "pfx_name_BACKUP" itself is skipped, so a rerun never creates
            // "_BACKUP_BACKUP" keys.
            if (entry.getValue() instanceof String && secureKey.contains(prefix) && !secureKey.endsWith("_BACKUP")) {
               // Writes are buffered in the editor until commit, so they do not alter the entries
               // being iterated.
               dataBackupEditor.putString(secureKey + "_BACKUP", (String)entry.getValue());
               ++dataItemsBackedUp;
            }
         }

         // Data copies are committed before keyStorage is touched, so a failure here leaves
         // keyStorage unchanged.
         boolean dataSuccess = dataBackupEditor.commit();
         if (!dataSuccess) {
            throw new RuntimeException("Failed to copy encrypted data to backup");
         } else {
            SharedPreferences.Editor wrappedKeyBackupEditor = keyStorage.edit();
            int wrappedKeyItemsBackedUp = 0;
            Iterator keyIterator = keyStorage.getAll().entrySet().iterator();

            while(keyIterator.hasNext()) {
               entry = (Map.Entry)keyIterator.next();
               secureKey = (String)entry.getKey();
               // Unlike the data pass, there is no prefix filter here: every String entry in
               // keyStorage that is not already a backup is copied.
               if (entry.getValue() instanceof String && !secureKey.endsWith("_BACKUP")) {
                  wrappedKeyBackupEditor.putString(secureKey + "_BACKUP", (String)entry.getValue());
                  ++wrappedKeyItemsBackedUp;
               }
            }

            boolean keysSuccess = wrappedKeyBackupEditor.commit();
            if (!keysSuccess) {
               throw new RuntimeException("Failed to copy wrapped keys to backup");
            } else {
               // Reached only after both commits returned true, so a "complete" status means both
               // sets of copies were written.
               if (options.trackBackupStatus) {
                  markerPrefs.edit().putString(BACKUP_STATUS_KEY, BACKUP_COMPLETE_STATUS).commit();
               }

               Log.i("MigrationBackup", "Backup complete: " + dataItemsBackedUp + " data items, " + wrappedKeyItemsBackedUp + " wrapped keys, " + 0 + " ESP items - originals preserved until migration succeeds");
            }
         }
      }
   }

   /**
    * Rejects a null value through Checks, then joins the name and the value; for example,
    * formatValue(5, "count") gives "count value: 5".
    */
   public static String formatValue(Object value, String valueName) {
      Checks.checkParameter(value, "value");
      return valueName + " value: " + value;
   }

   /**
    * Compares by content. Byte, int, long and double arrays use Arrays.equals. Object arrays and
    * Lists are compared element by element with recursion. Maps are compared by size plus a
    * recursive value check for each of a's keys in b. Everything else goes through
    * Checks.areEqual, including mismatched kinds such as a byte array against an int array, and
    * other primitive arrays. Example: [1, [2, 3]] equals a separate [1, [2, 3]].
    */
   public static boolean deepEquals(Object a, Object b) {
      if (a instanceof byte[] && b instanceof byte[]) {
         return Arrays.equals((byte[])a, (byte[])b);
      }
      if (a instanceof int[] && b instanceof int[]) {
         return Arrays.equals((int[])a, (int[])b);
      }
      if (a instanceof long[] && b instanceof long[]) {
         return Arrays.equals((long[])a, (long[])b);
      }
      if (a instanceof double[] && b instanceof double[]) {
         return Arrays.equals((double[])a, (double[])b);
      }
      if (a instanceof Object[] && b instanceof Object[]) {
         Object[] objectsA = (Object[])a;
         Object[] objectsB = (Object[])b;
         if (objectsA.length != objectsB.length) {
            return false;
         }

         // Indices run from 0 to length-1 in steps of 1. The loop returns true once they are used
         // up and false at the first element pair that differs.
         Progression indices = new StepRange(0, objectsA.length - 1, 1);
         // When the range is a Collection and empty, the loop is skipped and the final return
         // gives true.
         if (!(indices instanceof Collection) || !((Collection)indices).isEmpty()) {
            Iterator iterator = indices.iterator();
            int i;
            do {
               if (!((ProgressionIterator)iterator).hasMore) {
                  return true;
               }

               i = ((ProgressionIterator)iterator).nextInt();
            } while(deepEquals(objectsA[i], objectsB[i]));

            return false;
         }
      } else if (a instanceof List && b instanceof List) {
         List listA = (List)a;
         List listB = (List)b;
         if (listA.size() != listB.size()) {
            return false;
         }

         // The sizes were already found equal, so indexing listB with listA's indices stays in
         // bounds.
         Collection collection = (Collection)a;
         Checks.checkParameter(collection, "<this>");
         Progression indices = new StepRange(0, collection.size() - 1, 1);
         if (!(indices instanceof Collection) || !((Collection)indices).isEmpty()) {
            Iterator iterator = indices.iterator();
            int i;
            do {
               if (!((ProgressionIterator)iterator).hasMore) {
                  return true;
               }

               i = ((ProgressionIterator)iterator).nextInt();
            } while(deepEquals(listA.get(i), listB.get(i)));

            return false;
         }
      } else {
         if (!(a instanceof Map) || !(b instanceof Map)) {
            // Null lands here too, since instanceof is false for null. A null compared with
            // anything is decided by Checks.areEqual.
            return Checks.areEqual(a, b);
         }

         Map mapA = (Map)a;
         Map mapB = (Map)b;
         if (mapA.size() != mapB.size()) {
            return false;
         }

         if (!mapA.isEmpty()) {
            Iterator entryIterator = mapA.entrySet().iterator();

            while(entryIterator.hasNext()) {
               Map.Entry aEntry = (Map.Entry)entryIterator.next();
               // containsKey is checked separately because get returns null both for a missing key
               // and for a key mapped to null. Without it, a's key mapped to null would match a
               // key absent from b.
               if (!mapB.containsKey(aEntry.getKey()) || !deepEquals(aEntry.getValue(), mapB.get(aEntry.getKey()))) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Removes every backup entry and then clears the status key. The next createBackup then sees no
    * status and makes a fresh copy.
    */
   public static void deleteBackup(SharedPreferences dataSource, SharedPreferences keyStorage, ConfigSource configSource, String prefix) {
      deleteBackupEntries(dataSource, keyStorage, prefix);
      configSource.markerPrefs.edit().remove(BACKUP_STATUS_KEY).commit();
      Log.d("MigrationBackup", "Backup deleted and status key removed");
   }

   /**
    * In dataSource, only _BACKUP keys that also contain prefix are removed; in keyStorage, every
    * _BACKUP key is removed. These filters match createBackup's, so a backup made with the same
    * prefix is removed completely. Example with prefix "pfx": "pfx_a_BACKUP" and key entry
    * "k_BACKUP" are removed, while "other_BACKUP" in dataSource stays.
    */
   public static void deleteBackupEntries(SharedPreferences dataSource, SharedPreferences keyStorage, String prefix) {
      SharedPreferences.Editor editor = dataSource.edit();
      int dataItemsDeleted = 0;
      Iterator dataIterator = dataSource.getAll().entrySet().iterator();

      Map.Entry entry;
      String key;
      while(dataIterator.hasNext()) {
         entry = (Map.Entry)dataIterator.next();
         key = (String)entry.getKey();
         if (key.endsWith("_BACKUP") && key.contains(prefix)) {
            editor.remove(key);
            ++dataItemsDeleted;
         }
      }

      editor.commit();
      SharedPreferences.Editor keysEditor = keyStorage.edit();
      int wrappedKeyItemsDeleted = 0;
      Iterator keyIterator = keyStorage.getAll().entrySet().iterator();

      while(keyIterator.hasNext()) {
         entry = (Map.Entry)keyIterator.next();
         key = (String)entry.getKey();
         if (key.endsWith("_BACKUP")) {
            keysEditor.remove(key);
            ++wrappedKeyItemsDeleted;
         }
      }

      keysEditor.commit();
      int espItemsDeleted = 0;
      // Logs only when at least one entry was removed.
      if (dataItemsDeleted > 0 || wrappedKeyItemsDeleted > 0) {
         Log.d("MigrationBackup", "Deleted " + dataItemsDeleted + " data _BACKUP entries, " + wrappedKeyItemsDeleted + " key _BACKUP entries, " + espItemsDeleted + " ESP _BACKUP entries");
      }

   }

   /**
    * Removes markers from markerPrefs only, matching both the _MIGRATED suffix and the prefix.
    * Markers in legacyPrefs, which cleanUpOriginals also consults, are left untouched.
    */
   public static void deleteMigratedMarkers(ConfigSource configSource, String prefix) {
      SharedPreferences markerPrefs = configSource.markerPrefs;
      SharedPreferences.Editor editor = markerPrefs.edit();
      int markersDeleted = 0;
      Iterator entryIterator = markerPrefs.getAll().entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)entryIterator.next();
         String key = (String)entry.getKey();
         if (key.endsWith("_MIGRATED") && key.contains(prefix)) {
            editor.remove(key);
            ++markersDeleted;
         }
      }

      editor.commit();
      if (markersDeleted > 0) {
         Log.d("MigrationBackup", "Deleted " + markersDeleted + " _MIGRATED marker entries from configSource");
      }

   }

   /**
    * Deletes original entries and keeps the _BACKUP copies. A dataSource entry that matches prefix
    * is removed unless its key plus "_MIGRATED" is present in markerPrefs or legacyPrefs.
    * keyStorage originals are all removed only when markerPrefs holds no marker containing prefix;
    * any single such marker keeps all of them.
    */
   public static void cleanUpOriginals(SharedPreferences dataSource, SharedPreferences keyStorage, ConfigSource configSource, String prefix) {
      SharedPreferences.Editor dataCleanupEditor = dataSource.edit();
      int wrappedKeyItemsDeleted = 0;
      int dataItemsDeleted = 0;
      int dataItemsPreserved = 0;
      Iterator dataIterator = dataSource.getAll().entrySet().iterator();

      Map.Entry entry;
      while(dataIterator.hasNext()) {
         entry = (Map.Entry)dataIterator.next();
         String secureKey = (String)entry.getKey();
         if (!secureKey.endsWith("_BACKUP") && secureKey.contains(prefix)) {
            String markerKey = secureKey + "_MIGRATED";
            // Example with prefix "pfx": entry "pfx_a" is kept when either file contains
            // "pfx_a_MIGRATED" and is removed otherwise.
            if (!configSource.markerPrefs.contains(markerKey) && !configSource.legacyPrefs.contains(markerKey)) {
               dataCleanupEditor.remove(secureKey);
               ++dataItemsDeleted;
            } else {
               Log.d("MigrationBackup", "Preserving already-migrated key in dataSource: " + secureKey);
               ++dataItemsPreserved;
            }
         }
      }

      dataCleanupEditor.commit();
      // Data removals are committed first. This check then reads only markerPrefs, so a marker
      // present only in legacyPrefs does not protect the key originals.
      if (!hasMigratedMarker(configSource, prefix)) {
         SharedPreferences.Editor keyCleanupEditor = keyStorage.edit();
         Iterator keyIterator = keyStorage.getAll().entrySet().iterator();

         while(keyIterator.hasNext()) {
            entry = (Map.Entry)keyIterator.next();
            String wrappedKey = (String)entry.getKey();
            // No prefix filter applies here: every key entry that is not a backup is removed.
            if (!wrappedKey.endsWith("_BACKUP")) {
               keyCleanupEditor.remove(wrappedKey);
               ++wrappedKeyItemsDeleted;
            }
         }

         keyCleanupEditor.commit();
      } else {
         Log.d("MigrationBackup", "Preserving keyStorage originals (new wrapped AES key) — already-migrated keys exist");
      }

      Log.d("MigrationBackup", "Deleted " + dataItemsDeleted + " original data entries (preserved " + dataItemsPreserved + " already-migrated), " + wrappedKeyItemsDeleted + " original key entries");
   }

   /**
    * Maps a primitive class to its wrapper, with void mapping to Void; a non-primitive class is
    * returned unchanged. The type must be a ClassRef for the cast to succeed.
    */
   public static Class toObjectClass(TypeRef type) {
      Checks.checkParameter(type, "<this>");
      Class javaClass = ((ClassRef)type).getJavaClass();
      if (javaClass.isPrimitive()) {
         String typeName = javaClass.getName();
         // Switches on the hash of the name first and confirms with equals before returning. A
         // name that matches no case falls out of the switch and returns the class unchanged.
         switch(typeName.hashCode()) {
            case -1325958191:
               if (typeName.equals("double")) {
                  return Double.class;
               }
               break;
            case 104431:
               if (typeName.equals("int")) {
                  return Integer.class;
               }
               break;
            case 3039496:
               if (typeName.equals("byte")) {
                  return Byte.class;
               }
               break;
            case 3052374:
               if (typeName.equals("char")) {
                  return Character.class;
               }
               break;
            case 3327612:
               if (typeName.equals("long")) {
                  return Long.class;
               }
               break;
            case 3625364:
               if (typeName.equals("void")) {
                  return Void.class;
               }
               break;
            case 64711720:
               if (typeName.equals("boolean")) {
                  return Boolean.class;
               }
               break;
            case 97526364:
               if (typeName.equals("float")) {
                  return Float.class;
               }
               break;
            case 109413500:
               if (typeName.equals("short")) {
                  return Short.class;
               }
         }
      }

      return javaClass;
   }

   /**
    * Rethrows when the invoked method itself failed. A RuntimeException cause is thrown as is, and
    * any other cause, null included, is wrapped in a new RuntimeException. Lookup and access
    * failures are only logged at verbose level, and the caller carries on.
    */
   public static void logReflectionError(String methodName, Exception ex) {
      if (ex instanceof InvocationTargetException) {
         Throwable cause = ((InvocationTargetException)ex).getCause();
         if (cause instanceof RuntimeException) {
            throw (RuntimeException)cause;
         } else {
            throw new RuntimeException(cause);
         }
      } else {
         Log.v("Trace", "Unable to call " + methodName + " via reflection", ex);
      }
   }

   /**
    * Returns true as soon as any key in markerPrefs ends with _MIGRATED and contains prefix.
    * legacyPrefs is not consulted.
    */
   public static boolean hasMigratedMarker(ConfigSource configSource, String prefix) {
      Iterator entryIterator = configSource.markerPrefs.getAll().entrySet().iterator();

      Map.Entry entry;
      do {
         do {
            if (!entryIterator.hasNext()) {
               return false;
            }

            entry = (Map.Entry)entryIterator.next();
         } while(!((String)entry.getKey()).endsWith("_MIGRATED"));
      } while(!((String)entry.getKey()).contains(prefix));

      return true;
   }

   /**
    * Finds a stored value whose key contains the given key, using findPrefValue's substring match,
    * base64-decodes it and tries an AES-GCM decrypt with aesKey. Returns true only when decryption
    * and the tag check succeed. A missing value, bad base64, a payload of 12 bytes or fewer, a key
    * of invalid length, or any decrypt failure gives false.
    */
   public static boolean canDecryptValue(Context context, String sharedPrefsPath, String key, byte[] aesKey) {
      String value = findPrefValue(context, sharedPrefsPath, key);
      if (value != null) {
         byte[] payload;
         try {
            // Malformed input throws IllegalArgumentException, which is caught here.
            payload = Base64.decode(value, Base64.DEFAULT);
         } catch (IllegalArgumentException e) {
            return false;
         }

         // Payload layout: 12-byte IV followed by the GCM ciphertext
         if (payload.length > 12) {
            try {
               // Example: a 40-byte payload splits into a 12-byte IV and 28 bytes of ciphertext
               // plus tag. A 20-byte payload leaves 8 bytes, shorter than the 16-byte tag, so
               // doFinal throws and the result is false.
               byte[] iv = Arrays.copyOfRange(payload, 0, 12);
               byte[] ciphertext = Arrays.copyOfRange(payload, 12, payload.length);
               Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
               GCMParameterSpec spec = new GCMParameterSpec(128, iv);
               // With GCM, doFinal throws when the 128-bit tag does not check out, so a wrong key
               // returns false instead of yielding garbage.
               cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), spec);
               cipher.doFinal(ciphertext);
               return true;
            } catch (Throwable e) {
               // VM errors such as running out of memory are rethrown, so they are not reported as
               // a key that fails to decrypt.
               if (e instanceof VirtualMachineError) {
                  throw (VirtualMachineError)e;
               }
               return false;
            }
         }
      }

      return false;
   }

   /**
    * Combines context onto base. An empty context returns base itself without folding. Otherwise
    * context.fold starts from base and merges each element through a ContextMerger. Only context
    * is null-checked.
    */
   public static ExecContext plusContext(ExecContext base, ExecContext context) {
      Checks.checkParameter(context, "context");
      return context == EmptyExecContext.INSTANCE ? base : (ExecContext)context.fold(base, new ContextMerger(1));
   }

   /**
    * Does nothing by default; subclasses can override it to react to state changes.
    */
   public void onStateChanged(boolean enabled) {
   }

   @Override
   public void error(Object result, String error) {
      // Outcomes are not stored on this object. Each call goes to whatever handler getResult
      // returns at that moment.
      this.getResult().error(result, error);
   }

   @Override
   public void success(Object result) {
      this.getResult().success(result);
   }

   /**
    * Returns true only for a Boolean TRUE param. A null param, false, or a non-Boolean such as the
    * string "true" gives false.
    */
   public boolean isNoResult() {
      return Boolean.TRUE.equals(this.getParam("noResult"));
   }

   @Override
   public String toString() {
      switch(this.kind) {
         case 4:
            // Example for kind 4: method "execute", sql "SELECT 1" and arguments [] give "execute
            // SELECT 1 []". A null param prints as "null".
            return this.getMethodName() + " " + (String)this.getParam("sql") + " " + (List)this.getParam("arguments");
         default:
            return super.toString();
      }
   }

   public SqlQuery toSqlQuery() {
      // Casts the params directly, so a non-String sql or non-List arguments throws
      // ClassCastException, while null values are passed through to SqlQuery.
      return new SqlQuery((String)this.getParam("sql"), (List)this.getParam("arguments"));
   }

   public abstract void linkWaiter(WaitNode waiter, WaitNode next);

   public abstract void setWaiterThread(WaitNode waiter, Thread thread);

   public abstract SqlCommand create(String name, Callback1 callback);

   public abstract void setState(boolean enabled);

   public abstract boolean casListeners(PendingFuture future, ListenerNode listener);

   public abstract boolean casValue(PendingFuture future, Object expect, Object update);

   public abstract boolean casWaiters(PendingFuture future, WaitNode expect, WaitNode update);

   public abstract Object getValue();

   /**
    * The keys read in this class are "noResult", "sql" and "arguments".
    */
   public abstract Object getParam(String key);

   /**
    * Supplies the leading word of the kind 4 string in toString.
    */
   public abstract String getMethodName();

   /**
    * Receives every success and error forwarded above.
    */
   public abstract ResultHandler getResult();

   public abstract boolean isCompleted();

   // Rethrows any throwable without declaring it
   private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
      // Type erasure makes this cast unchecked, so the original throwable, checked or not, is
      // thrown without being wrapped.
      throw (T) thrown;
   }
}
