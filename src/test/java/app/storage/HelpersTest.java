/*
 * Unit tests for SqlCommand's static helpers, run under Robolectric so that Android classes such
 * as MediaExtractor, Window and DisplayManager behave as on a device. Each test builds small
 * inputs by hand, calls one helper directly and checks the exact result. Together they fix the
 * edge behaviour a change must keep: null, empty, mismatched and self-referencing inputs, same
 * instance versus a new one, and which exceptions pass through.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Window;

import coroutine.CombinedContext;
import coroutine.ContextElement;
import coroutine.EmptyExecContext;
import coroutine.ExecContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import media.ImageMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import runtime.ClassRef;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
   /**
    * Registers a one-track fake source with ShadowMediaExtractor under the given path and opens a
    * MediaExtractor on it. The metadata comes pre-filled with an unrotated 4000x3000 size, so a
    * caller can see whether readImageMetadata swaps width and height. A null rotation leaves the
    * rotation key out of the format entirely, which models a track with no rotation entry.
    */
   private static ImageMetadata readTrack(String path, String mime, Integer rotation) throws IOException {
      MediaFormat format = new MediaFormat();
      format.setString("mime", mime);
      if (rotation != null) {
         format.setInteger("rotation-degrees", rotation);
      }
      // Empty sample data is enough, because the callers check only values that come from the
      // format and the preset size.
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
      MediaExtractor extractor = new MediaExtractor();
      extractor.setDataSource(path);
      ImageMetadata metadata = new ImageMetadata();
      metadata.width = 4000;
      metadata.height = 3000;
      SqlCommand.readImageMetadata(metadata, extractor);
      return metadata;
   }

   @Test
   public void readImageMetadataSwapsTheSizeOnlyForAQuarterTurn() throws IOException {
      // A quarter turn swaps the preset size, so 4000x3000 becomes 3000x4000. A half turn at 180
      // keeps it at 4000x3000.
      ImageMetadata turned = readTrack("/turned.heic", "image/heic", 90);
      assertArrayEquals(new int[] {3000, 4000, 90}, new int[] {turned.rotatedWidth, turned.rotatedHeight, turned.rotationDegrees});
      ImageMetadata upsideDown = readTrack("/upside-down.heic", "image/heic", 180);
      assertArrayEquals(new int[] {4000, 3000, 180}, new int[] {upsideDown.rotatedWidth, upsideDown.rotatedHeight, upsideDown.rotationDegrees});
      // With no rotation key, rotation reads as 0 and the size is not swapped.
      ImageMetadata plain = readTrack("/plain.heic", "image/heic", null);
      assertArrayEquals(new int[] {4000, 3000, 0}, new int[] {plain.rotatedWidth, plain.rotatedHeight, plain.rotationDegrees});
      // The audio track leaves all three fields at their default 0, even with a rotation of 90, so
      // only an image track fills them.
      ImageMetadata sound = readTrack("/sound.m4a", "audio/mp4a-latm", 90);
      assertArrayEquals(new int[] {0, 0, 0}, new int[] {sound.rotatedWidth, sound.rotatedHeight, sound.rotationDegrees});
   }

   @Test
   public void setSystemUiHiddenSetsWhetherTheDecorFitsSystemWindows() {
      Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
      // Passing false leaves the decor not fitting system windows, and passing true makes it fit.
      // The second call has to flip the value set by the first.
      SqlCommand.setSystemUiHidden(window, false);
      assertFalse(window.decorFitsSystemWindows());
      SqlCommand.setSystemUiHidden(window, true);
      assertTrue(window.decorFitsSystemWindows());
   }

   @Test
   public void getDisplayListenersIsEmptyFromApi28() {
      Context context = RuntimeEnvironment.getApplication();
      // Only emptiness is checked, on the SDK level Robolectric runs by default.
      assertTrue(SqlCommand.getDisplayListeners((DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE)).isEmpty());
   }

   @Test
   public void deepEqualsComparesContentsAndFallsBackToEquals() {
      assertTrue(SqlCommand.deepEquals(new byte[] {1, 2}, new byte[] {1, 2}));
      assertTrue(SqlCommand.deepEquals(new int[] {1}, new int[] {1}));
      assertFalse(SqlCommand.deepEquals(new long[] {1}, new long[] {2}));
      assertTrue(SqlCommand.deepEquals(new double[] {0.5}, new double[] {0.5}));
      // Object arrays are compared element by element, and each element is compared deeply too.
      // The nested byte arrays are distinct instances, yet they still count as equal.
      assertTrue(SqlCommand.deepEquals(new Object[] {new byte[] {1}, "a"}, new Object[] {new byte[] {1}, "a"}));
      assertFalse(SqlCommand.deepEquals(new Object[] {"a", "b"}, new Object[] {"a", "c"}));
      assertFalse(SqlCommand.deepEquals(new Object[] {"a"}, new Object[] {"a", "b"}));
      assertTrue(SqlCommand.deepEquals(new Object[0], new Object[0]));
      // Lists are compared element-wise, with nested primitive arrays by content and null elements
      // matching null.
      assertTrue(SqlCommand.deepEquals(Arrays.asList(new int[] {1}, null), Arrays.asList(new int[] {1}, null)));
      assertFalse(SqlCommand.deepEquals(Arrays.asList(1, 2), Arrays.asList(1, 3)));
      assertTrue(SqlCommand.deepEquals(Collections.emptyList(), Collections.emptyList()));
      Map<String, Object> withNull = new HashMap<>();
      withNull.put("a", null);
      // Both maps hold a null value, yet they differ because their keys differ. Maps are therefore
      // matched by key, not only by their values.
      assertFalse(SqlCommand.deepEquals(withNull, Collections.singletonMap("b", null)));
      assertTrue(SqlCommand.deepEquals(Collections.singletonMap("a", new byte[] {3}), Collections.singletonMap("a", new byte[] {3})));
      // Same content in different container kinds (an int array and a List) is never equal.
      assertFalse(SqlCommand.deepEquals(new int[] {1}, Arrays.asList(1)));
   }

   @Test
   public void byteAndStringHelpers() {
      assertTrue(SqlCommand.bytesStartWith(new byte[] {1, 2, 3}, new byte[] {1, 2}));
      assertFalse(SqlCommand.bytesStartWith(new byte[] {1, 2, 3}, new byte[] {2}));
      // A prefix longer than the data gives false instead of an index error. A null prefix also
      // gives false, while an empty prefix matches anything.
      assertFalse(SqlCommand.bytesStartWith(new byte[] {1}, new byte[] {1, 2}));
      assertFalse(SqlCommand.bytesStartWith(new byte[] {1}, null));
      assertTrue(SqlCommand.bytesStartWith(new byte[] {1}, new byte[0]));

      String longText = String.join("", Collections.nCopies(200, "x"));
      // A 200-character string is cut to its first 127 characters, and a shorter one comes back
      // unchanged.
      assertEquals(longText.substring(0, 127), SqlCommand.truncateString(longText));
      assertEquals("short", SqlCommand.truncateString("short"));

      assertArrayEquals(new long[] {1, -2}, SqlCommand.toLongArray(new int[] {1, -2}));
      long[] longs = {5};
      // An int array is widened element by element, keeping signs. A long array is returned as the
      // same instance rather than a copy, and any other type gives null.
      assertSame(longs, SqlCommand.toLongArray(longs));
      assertNull(SqlCommand.toLongArray("text"));

      assertEquals("width value: 5", SqlCommand.formatValue(5, "width"));
      // The result reads as the name, then "value: ", then the value. A null value throws a
      // NullPointerException whose message names "value".
      NullPointerException e = assertThrows(NullPointerException.class, () -> SqlCommand.formatValue(null, "width"));
      assertTrue(e.getMessage().contains("value"));
   }

   @Test
   public void toObjectClassBoxesPrimitives() {
      // A primitive class ref maps to its boxed class, and a reference class comes back as itself.
      assertEquals(Integer.class, SqlCommand.toObjectClass(new ClassRef(int.class)));
      assertEquals(String.class, SqlCommand.toObjectClass(new ClassRef(String.class)));
   }

   @Test
   public void exceptionHelpers() {
      Exception main = new Exception("main");
      Exception other = new Exception("other");
      SqlCommand.addSuppressedException(main, other);
      // Throwable.addSuppressed throws IllegalArgumentException for self-suppression. This call
      // must therefore skip the throwable itself, leaving only "other" recorded.
      SqlCommand.addSuppressedException(main, main);
      assertArrayEquals(new Throwable[] {other}, main.getSuppressed());

      IllegalStateException unchecked = new IllegalStateException("boom");
      // An unchecked cause inside an InvocationTargetException is rethrown as the same instance.
      assertSame(unchecked, assertThrows(IllegalStateException.class,
         () -> SqlCommand.logReflectionError("run", new InvocationTargetException(unchecked))));
      IOException checked = new IOException("io");
      // A checked cause is wrapped in a RuntimeException whose cause is the original exception.
      assertSame(checked, assertThrows(RuntimeException.class,
         () -> SqlCommand.logReflectionError("run", new InvocationTargetException(checked))).getCause());
      // Any other reflective exception returns without throwing.
      SqlCommand.logReflectionError("run", new NoSuchMethodException("run"));
   }

   @Test
   public void plusContextReplacesTheElementOfTheSameKey() {
      // The constructor string works as the key here, so newA below shares its key with a.
      ContextElement a = new ContextElement("a");
      ContextElement b = new ContextElement("b");
      // Adding the empty context returns the left side itself, with no wrapper.
      assertSame(a, SqlCommand.plusContext(a, EmptyExecContext.INSTANCE));
      CombinedContext ab = (CombinedContext)SqlCommand.plusContext(a, b);
      assertSame(a, ab.left);
      assertSame(b, ab.element);

      ContextElement newA = new ContextElement("a");
      // The old element with key "a" is dropped and newA goes last, so b becomes the left side.
      CombinedContext replaced = (CombinedContext)SqlCommand.plusContext(ab, newA);
      assertSame(b, replaced.left);
      assertSame(newA, replaced.element);
      // With the empty context on the left, the structure of the right side is kept: b is still
      // its left.
      ExecContext both = SqlCommand.plusContext(EmptyExecContext.INSTANCE, replaced);
      assertSame(b, ((CombinedContext)both).left);
   }
}
