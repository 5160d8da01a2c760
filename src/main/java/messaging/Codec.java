/*
 * MessageChannel decodes every incoming message and encodes every reply through one Codec.
 */
package messaging;

import java.nio.ByteBuffer;

/**
 * Turns the values of a channel's messages into bytes and back.
 */
public interface Codec {
   ByteBuffer encodeMessage(Object message);

   Object decodeMessage(ByteBuffer message);
}
