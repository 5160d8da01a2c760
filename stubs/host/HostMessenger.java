/*
 * Stand-in for the host program's messenger, which this library does not include. It keeps one
 * handler per channel name and hands an encoded message to it, as the host does when the other
 * end sends on that channel. Tests and the example use it in place of the host.
 */
package host;

import functions.Callback1;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import messaging.MessageHandler;
import messaging.MessageSender;

public class HostMessenger implements MessageSender {
   private final Map<String, MessageHandler> handlers = new HashMap<>();

   @Override
   public void setMessageHandler(String channelName, MessageHandler handler) {
      if (handler == null) {
         this.handlers.remove(channelName);
      } else {
         this.handlers.put(channelName, handler);
      }
   }

   /**
    * Sends message on channel and returns the encoded reply given during the call: null when no
    * handler is registered or the reply comes later.
    */
   public ByteBuffer send(String channel, ByteBuffer message) {
      ByteBuffer[] reply = new ByteBuffer[1];
      this.send(channel, message, value -> reply[0] = (ByteBuffer)value);
      return reply[0];
   }

   /**
    * Sends message on channel; onReply gets the encoded reply whenever it comes, or null at once
    * when no handler is registered.
    */
   public void send(String channel, ByteBuffer message, Callback1 onReply) {
      MessageHandler handler = this.handlers.get(channel);
      if (handler == null) {
         onReply.invoke(null);
      } else {
         handler.onMessage(message, onReply);
      }
   }
}
