/*
 * ApiCallback implements this once per operation, and MessageChannel wraps a handler so that it
 * exchanges values instead of bytes.
 */
package messaging;

import functions.Callback1;

/**
 * Receives one message of a channel and answers it through reply, at once or later. The message
 * and the reply are bytes on the messenger, and decoded values on a MessageChannel.
 */
public interface MessageHandler {
   void onMessage(Object message, Callback1 reply);
}
