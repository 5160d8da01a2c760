/*
 * Serialises values recursively into a growing byte array through DataOutputStream, and reads them
 * back from a ByteBuffer, where one type byte decides how many bytes follow. Containers write
 * their size and then each element in iteration order, so nesting needs no end marker. writeValue
 * and readValue must agree on every tag and layout.
 */
package defaults;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import messaging.Codec;

/**
 * A binary encoding of null, Boolean, Integer, Long, Double, String, byte[], List and Map: a type
 * byte, then the data, big-endian, with a length or size before strings, byte arrays, lists and
 * maps. Decoding gives back an equal value.
 */
public class StandardCodec implements Codec {
   /**
    * These are the tag values written on the wire; changing one makes earlier encoded messages
    * unreadable.
    */
   private static final byte NULL = 0;
   private static final byte TRUE = 1;
   private static final byte FALSE = 2;
   private static final byte INT = 3;
   private static final byte LONG = 4;
   private static final byte DOUBLE = 5;
   private static final byte STRING = 6;
   private static final byte BYTES = 7;
   private static final byte LIST = 8;
   private static final byte MAP = 9;

   public final int kind;

   public StandardCodec(int kind) {
      this.kind = kind;
   }

   @Override
   public ByteBuffer encodeMessage(Object message) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         // ByteArrayOutputStream itself does not fail, but DataOutputStream declares IOException,
         // so it is rethrown unchecked to fit the Codec signature.
         this.writeValue(new DataOutputStream(bytes), message);
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
      return ByteBuffer.wrap(bytes.toByteArray());
   }

   @Override
   public Object decodeMessage(ByteBuffer message) {
      // Reading from a duplicate advances only the copy's position, so the caller's buffer can be
      // decoded again; a null buffer decodes to null.
      return message == null ? null : this.readValue(message.duplicate());
   }

   private void writeValue(DataOutputStream out, Object value) throws IOException {
      if (value == null) {
         out.writeByte(NULL);
      } else if (value instanceof Boolean) {
         // A Boolean is one tag byte with no payload. The other types follow their tag with data;
         // for example, Integer 7 becomes five bytes: 3, then 0, 0, 0, 7.
         out.writeByte((Boolean)value ? TRUE : FALSE);
      } else if (value instanceof Integer) {
         out.writeByte(INT);
         out.writeInt((Integer)value);
      } else if (value instanceof Long) {
         out.writeByte(LONG);
         out.writeLong((Long)value);
      } else if (value instanceof Double) {
         out.writeByte(DOUBLE);
         out.writeDouble((Double)value);
      } else if (value instanceof String) {
         out.writeByte(STRING);
         // The length written is the UTF-8 byte count, not the char count: "héllo" has 5 chars but
         // 6 bytes.
         byte[] utf8 = ((String)value).getBytes(StandardCharsets.UTF_8);
         out.writeInt(utf8.length);
         out.write(utf8);
      } else if (value instanceof byte[]) {
         out.writeByte(BYTES);
         out.writeInt(((byte[])value).length);
         out.write((byte[])value);
      } else if (value instanceof List) {
         out.writeByte(LIST);
         out.writeInt(((List<?>)value).size());
         // Elements nest recursively: ["x"] encodes as tag 8 and size 1, then tag 6, length 1 and
         // the single byte of x.
         for (Object item : (List<?>)value) {
            this.writeValue(out, item);
         }
      } else if (value instanceof Map) {
         out.writeByte(MAP);
         out.writeInt(((Map<?, ?>)value).size());
         // Entries go out in the map's own iteration order, each key before its value.
         for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet()) {
            this.writeValue(out, entry.getKey());
            this.writeValue(out, entry.getValue());
         }
      } else {
         // Other types, including Short, Float and other Number kinds, are rejected; value is
         // non-null here because null was handled first.
         throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
      }
   }

   private Object readValue(ByteBuffer in) {
      byte type = in.get();
      switch (type) {
         case NULL:
            return null;
         case TRUE:
            return Boolean.TRUE;
         case FALSE:
            return Boolean.FALSE;
         case INT:
            // Integer and Long keep distinct tags, so 7 and 7L each decode to their own boxed
            // type.
            return in.getInt();
         case LONG:
            return in.getLong();
         case DOUBLE:
            return in.getDouble();
         case STRING:
            return new String(this.readBytes(in), StandardCharsets.UTF_8);
         case BYTES:
            return this.readBytes(in);
         case LIST: {
            int size = in.getInt();
            List<Object> list = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
               list.add(this.readValue(in));
            }
            return list;
         }
         case MAP: {
            int size = in.getInt();
            Map<Object, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < size; ++i) {
               map.put(this.readValue(in), this.readValue(in));
            }
            return map;
         }
         default:
            // Running past the buffer's end throws BufferUnderflowException from ByteBuffer
            // instead.
            throw new IllegalArgumentException("Message corrupted: unknown type " + type);
      }
   }

   private byte[] readBytes(ByteBuffer in) {
      // The length prefix sizes the array; a negative length makes this throw
      // NegativeArraySizeException.
      byte[] bytes = new byte[in.getInt()];
      in.get(bytes);
      return bytes;
   }
}
