/*
 * One instance is shared by the handlers through ApiRegistrar. Operations create, store and look
 * up objects in instances under the identifiers that messages carry, and the WebView channel
 * builds its views from context.
 */
package plugin;

import android.content.Context;

import defaults.StandardCodec;

import java.util.HashMap;
import java.util.Map;

import messaging.Codec;

/**
 * What the channel handlers share: the Android context, the objects that messages name by
 * identifier, and the codec of every channel.
 */
public class CodecProvider {
   public final Context context;
   public final Map<Long, Object> instances = new HashMap<>();
   private final Codec codec = new StandardCodec(1);

   public CodecProvider(Context context) {
      this.context = context;
   }

   public Codec getCodec() {
      return this.codec;
   }
}
