/*
 * Binds a MessageHandler to a channel name on a MessageSender, with codec between them. Incoming
 * bytes are decoded before the handler sees them, and the value the handler replies with is
 * encoded before it goes back. Each setHandler call replaces the earlier registration under the
 * same name.
 */
package channels;

import java.nio.ByteBuffer;

import messaging.Codec;
import messaging.MessageHandler;
import messaging.MessageSender;

/**
 * A named channel on a messenger whose messages and replies pass through codec.
 */
public class MessageChannel {
   public final MessageSender messenger;
   public final String name;
   public final Codec codec;
   // Kept as the caller gives them; no behaviour depends on them here
   public final int mask;
   public final boolean marker;

   public MessageChannel(MessageSender messenger, String name, Codec codec, int mask, boolean marker) {
      this.messenger = messenger;
      this.name = name;
      this.codec = codec;
      this.mask = mask;
      this.marker = marker;
   }

   /**
    * Registers handler on the messenger under this channel's name, decoding each message for it
    * and encoding its reply. A null handler unregisters the channel.
    */
   public void setHandler(MessageHandler handler) {
      if (handler == null) {
         this.messenger.setMessageHandler(this.name, null);
      } else {
         // The messenger hands raw ByteBuffers here; the wrapping reply callback encodes the
         // handler's value and returns whatever the messenger's own reply returns.
         this.messenger.setMessageHandler(this.name, (message, reply) ->
            handler.onMessage(this.codec.decodeMessage((ByteBuffer)message), value -> reply.invoke(this.codec.encodeMessage(value))));
      }
   }
}
