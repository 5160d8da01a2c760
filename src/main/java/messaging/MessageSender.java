package messaging;

/**
 * The host's side of the channels: it hands each message sent on a channel name to the handler
 * registered under that name.
 */
public interface MessageSender {
   /**
    * Registers handler for channelName, in place of any earlier one. A null handler removes it.
    */
   void setMessageHandler(String channelName, MessageHandler handler);
}
